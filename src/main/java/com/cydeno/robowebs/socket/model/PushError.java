/*
 * Builds an error record from a JSON object by mapping its integer code member to an ErrorType.
 * The source id and the whole object are kept alongside the error type. The result can be passed
 * to an ErrorListener.
 */
package com.cydeno.robowebs.socket.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PushError {

    private String sourceId;
    private ErrorType error;
    private JsonElement data;

    public PushError() {
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public ErrorType getError() {
        return error;
    }

    public void setError(ErrorType error) {
        this.error = error;
    }

    public void setData(final JsonElement data) {
        this.data = data;
    }

    public static PushError parse(String sourceId, JsonObject document) {
        PushError pushError = new PushError();
        pushError.setSourceId(sourceId);
        pushError.setData(document);
        // Codes 3101, 119 and 109 all map to FATAL_ERROR, and 306 maps to PROVIDER_AUTH_FAILED.
        // Any other code leaves the error null, while a missing or non-numeric code member makes
        // this line throw.
        switch (document.get("code").getAsInt()) {
            case 3101:
                pushError.setError(ErrorType.FATAL_ERROR);
                break;
            case 119:
                pushError.setError(ErrorType.FATAL_ERROR);
                break;
            case 109:
                pushError.setError(ErrorType.FATAL_ERROR);
                break;
            case 306:
                pushError.setError(ErrorType.PROVIDER_AUTH_FAILED);
                break;
        }
        return pushError;
    }

    public static enum ErrorType {
        PROVIDER_AUTH_FAILED,
        FATAL_ERROR
    }

}
