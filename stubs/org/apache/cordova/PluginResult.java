/*
 * Stand-in for Apache Cordova's PluginResult (org.apache.cordova:framework, not on Maven Central):
 * what a plugin hands back to the page for one cordova.exec call.
 */
package org.apache.cordova;

public class PluginResult {

    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        ILLEGAL_ACCESS_EXCEPTION,
        INSTANTIATION_EXCEPTION,
        MALFORMED_URL_EXCEPTION,
        IO_EXCEPTION,
        INVALID_ACTION,
        JSON_EXCEPTION,
        ERROR
    }

    private final Status status;
    private final Object message;

    public PluginResult(Status status) {
        this(status, (Object) null);
    }

    public PluginResult(Status status, byte[] data) {
        this(status, (Object) data);
    }

    public PluginResult(Status status, int i) {
        this(status, (Object) i);
    }

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status.ordinal();
    }

    /**
     * The value as the plugin gave it: null, a byte[] or an Integer.
     */
    public Object getMessage() {
        // Cordova's returns a String instead of the raw object: an int as its digits and bytes as
        // Base64.
        return message;
    }
}
