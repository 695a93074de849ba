package com.cydeno.robowebs.socket;

/**
 * Order matters: handleResponse compares the incoming "type" number against ordinal().
 */
public enum MessageType {
    OK, // request result
    ERROR, // request error
    INFORM_OK, // inform events
    INFORM_ERROR, // inform error
    PROGRESS // request progress
}
