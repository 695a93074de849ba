/*
 * Immutable wrapper for reply text, set once by the constructor; it holds null if given null.
 */
package com.cydeno.flipsi.network.results;

/**
 * Raw reply of a server call, kept as its JSON text for the caller to read.
 */
public class Result {

    private final String result;

    public Result(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}
