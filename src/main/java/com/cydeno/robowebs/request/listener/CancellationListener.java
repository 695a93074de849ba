/*
 * Callback run by WebSRequest.cancel after the cancelled flag is set.
 */
package com.cydeno.robowebs.request.listener;

public interface CancellationListener {

    void onCancel();
}
