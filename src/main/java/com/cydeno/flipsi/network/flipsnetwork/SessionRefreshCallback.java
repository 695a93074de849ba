/*
 * Signals the end of a session refresh. refreshSession() calls onComplete when no account exists
 * or after a new session is saved.
 */
package com.cydeno.flipsi.network.flipsnetwork;

public interface SessionRefreshCallback {
    void onComplete();
}
