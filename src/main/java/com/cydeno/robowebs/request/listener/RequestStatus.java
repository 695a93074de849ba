/*
 * Stages a request can be in; every WebSRequest starts at PENDING.
 */
package com.cydeno.robowebs.request.listener;

public enum RequestStatus {
    PENDING,
    READING_FROM_CACHE,
    WAIT_RESPONSE_FROM_NETWORK,
    WAIT_TO_MANUAL_RUN,
    WRITING_TO_CACHE,
    COMPLETE
}
