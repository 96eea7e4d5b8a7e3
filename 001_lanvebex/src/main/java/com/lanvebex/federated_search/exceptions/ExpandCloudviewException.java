package com.lanvebex.federated_search.exceptions;

import jakarta.json.stream.JsonGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors an expand answer reported, thrown together once the answer is read. Each engine
 * error code is mapped through cv.exception.ExpandCloudviewException.Type; the answer takes the
 * highest HTTP status among them. Written in the expand error layout:
 * {@code "error": {"errorCode": "CLOUDVIEW_ERROR__SUMMARY", "errorMessage": "N expand error(s)",
 * "errors": [{"errorCode", "errorSeverity", "errorMessage"}]}}.
 */
public class ExpandCloudviewException extends CloudviewException {

    private static final long serialVersionUID = 1L;

    public static final class CloudviewExpandError {
        final com.lanvebex.cv.exception.ExpandCloudviewException.Type type;
        final int severity;
        final String message;

        /** The message joins the non-empty parts: "generic: context (additional)". */
        public CloudviewExpandError(int code, int severity, String genericMessage, CharSequence contextMessage, String additionalMessage) {
            this.type = com.lanvebex.cv.exception.ExpandCloudviewException.Type.getErrorType(code);
            this.severity = severity;
            StringBuilder sb = new StringBuilder(genericMessage == null ? "" : genericMessage);
            if (contextMessage != null && contextMessage.length() > 0) {
                sb.append(sb.length() > 0 ? ": " : "").append(contextMessage);
            }
            if (additionalMessage != null && !additionalMessage.isEmpty()) {
                sb.append(sb.length() > 0 ? " (" + additionalMessage + ")" : additionalMessage);
            }
            this.message = sb.toString();
        }
    }

    private final List<CloudviewExpandError> errors;

    public ExpandCloudviewException(List<CloudviewExpandError> errors) {
        super(new String[] {ExceptionType.CLOUDVIEW_ERROR.name(), "SUMMARY"}, errors.size() + " expand error(s)");
        this.errors = new ArrayList<>(errors);
        if (!errors.isEmpty()) {
            this.httpStatusCode = errors.stream().mapToInt(e -> e.type.getHttpStatusCode()).max().getAsInt();
        }
    }

    @Override
    public void writeJSON(JsonGenerator generator) {
        generator.writeStartObject("error");
        generator.write("errorCode", getErrorMessage().getCode());
        generator.write("errorMessage", getMessage());
        generator.writeStartArray("errors");
        for (CloudviewExpandError error : errors) {
            generator.writeStartObject();
            generator.write("errorCode", error.type.name());
            generator.write("errorSeverity", error.severity);
            generator.write("errorMessage", error.message);
            generator.writeEnd();
        }
        generator.writeEnd();
        generator.writeEnd();
    }
}
