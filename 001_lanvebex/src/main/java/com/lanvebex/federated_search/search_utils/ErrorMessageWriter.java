package com.lanvebex.federated_search.search_utils;

import jakarta.json.stream.JsonGenerator;

/**
 * Writes an ErrorMessage into the object already open on the generator:
 * {@code "error": {"errorCode": ..., "errorMessage": ...}}. A null message is written as null.
 */
public final class ErrorMessageWriter {

    private ErrorMessageWriter() {
    }

    public static void write(JsonGenerator generator, ErrorMessage error) {
        generator.writeStartObject("error");
        generator.write("errorCode", error.getCode());
        if (error.getMessage() == null) {
            generator.writeNull("errorMessage");
        } else {
            generator.write("errorMessage", error.getMessage());
        }
        generator.writeEnd();
    }
}
