/*
 * One unit of request work that may throw any exception, passed to ResponseWriter as the accepted
 * request.
 */
package com.lanvebex.cv;

public interface RequestRunner {
    void run() throws Exception;
}
