// Stand-in for the PLM web framework: not the real product. The error of a framework call.
package com.matrixone.apps.domain.util;

public class FrameworkException extends Exception {

    public FrameworkException(String message) {
        super(message);
    }
}
