/*
 * Holds one mutable reply code; a fresh instance holds 0, the success value, until setCode is
 * called.
 */
package com.cydeno.flipsi.network.results;

/**
 * Base of the Flipsi API replies that carry a reply code; 0 means success.
 */
public class BaseResult {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
