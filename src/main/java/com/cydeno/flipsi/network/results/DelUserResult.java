/*
 * Immutable holder of a friend removal's reply code, fixed by the constructor and only read
 * afterwards.
 */
package com.cydeno.flipsi.network.results;

/**
 * Reply of a friend removal: the server's response code.
 */
public class DelUserResult {

    private final int resultCode;

    public DelUserResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
