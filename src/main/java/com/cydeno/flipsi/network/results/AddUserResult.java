/*
 * Immutable holder of a friend request's reply code, fixed by the constructor and only read
 * afterwards.
 */
package com.cydeno.flipsi.network.results;

/**
 * Reply of a friend request: the server's response code.
 */
public class AddUserResult {

    private final int resultCode;

    public AddUserResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
