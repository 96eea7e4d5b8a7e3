// Stand-in for the maker's service registry client: not the real product. Only what the code calls.
package com.lanvebex.registry.client;

public class RegistryClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum ErrorCodes {
        REGISTRY_CLIENT_ERROR(1);

        public final int errorCode;

        ErrorCodes(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    private final int errorCode;

    public RegistryClientException(ErrorCodes code, String message) {
        super(message);
        this.errorCode = code.errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
