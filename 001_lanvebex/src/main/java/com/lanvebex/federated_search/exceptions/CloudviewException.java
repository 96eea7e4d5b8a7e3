package com.lanvebex.federated_search.exceptions;

import com.exalead.searchapi.xmlv10.client.SearchClientException;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * An error of the search engine. One built from a search client exception carries the Type read
 * from that exception and reports CLOUDVIEW_ERROR__TYPE.
 */
public class CloudviewException extends FederatedSearchException {

    private static final long serialVersionUID = 1L;

    /**
     * What went wrong in the engine, recognised from the search client message. ROOT_NOT_FOUND
     * and EXPAND_V1_MULTIVAULT let a multi-vault query go on with the next vault.
     */
    public enum Type {
        UQL_PARSING(400, "(?i).*(\\buql\\b|syntax error|parse error|parsing error).*"),
        NO_META_IN_SL(500, "(?i).*no meta named .* in search logic.*"),
        ROOT_NOT_FOUND(404, "(?i).*\\broots? .*not found.*"),
        EXPAND_V1_MULTIVAULT(500, "(?i).*expand.*multi.?vault.*"),
        SEARCHSERVER(500, "(?i).*search ?server.*"),
        UNKNOWN(500, null);

        private final int httpStatusCode;
        private final Pattern message;

        Type(int httpStatusCode, String message) {
            this.httpStatusCode = httpStatusCode;
            this.message = message == null ? null : Pattern.compile(message, Pattern.DOTALL);
        }
    }

    /**
     * The type and message of a search client exception. It is itself a CloudviewException, so
     * callers can keep it either as a TypeMessage or as a CloudviewException.
     */
    public static class TypeMessage extends CloudviewException {

        private static final long serialVersionUID = 1L;

        TypeMessage(Type type, SearchClientException cause) {
            super(type, cause);
        }
    }

    public final Type type;

    public CloudviewException(String message) {
        super(ExceptionType.CLOUDVIEW_ERROR.name(), message);
        this.type = Type.UNKNOWN;
    }

    public CloudviewException(String[] errorCodes, String message) {
        super(errorCodes, message);
        this.type = Type.UNKNOWN;
    }

    public CloudviewException(SearchClientException cause) {
        this(typeOf(cause), cause);
    }

    private CloudviewException(Type type, SearchClientException cause) {
        super(new String[] {ExceptionType.CLOUDVIEW_ERROR.name(), type.name()}, cause);
        this.type = type;
        this.httpStatusCode = type.httpStatusCode;
    }

    /**
     * The first Type whose pattern matches the message; a cause that is an IOException means the
     * search server could not be reached. Anything else is UNKNOWN.
     */
    private static Type typeOf(SearchClientException e) {
        String message = e.getMessage() == null ? "" : e.getMessage();
        for (Type type : Type.values()) {
            if (type.message != null && type.message.matcher(message).matches()) {
                return type;
            }
        }
        return e.getCause() instanceof IOException ? Type.SEARCHSERVER : Type.UNKNOWN;
    }

    public static TypeMessage getSearchClientExceptionType(SearchClientException e) {
        return new TypeMessage(typeOf(e), e);
    }

    public static FederatedSearchException makeCloudviewException(SearchClientException e) {
        return new CloudviewException(e);
    }
}
