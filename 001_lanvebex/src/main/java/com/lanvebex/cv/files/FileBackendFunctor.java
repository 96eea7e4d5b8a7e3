/*
 * Callback that receives each resolved URL with its hit index, or a timeout notice.
 */
package com.lanvebex.cv.files;

public interface FileBackendFunctor {

    void process(int i, FileTypeURL url);

    void timeout();

}
