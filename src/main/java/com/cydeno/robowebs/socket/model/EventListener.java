/*
 * Receives PushEvent values, such as those built by PushEvent.parse.
 */
package com.cydeno.robowebs.socket.model;

public interface EventListener {
    void onEvent(PushEvent pushEvent);
}
