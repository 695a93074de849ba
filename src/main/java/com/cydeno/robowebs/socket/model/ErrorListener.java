/*
 * Receives PushError values, such as those built by PushError.parse.
 */
package com.cydeno.robowebs.socket.model;

public interface ErrorListener {
    void onError(PushError pushError);
}
