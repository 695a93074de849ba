/*
 * Enumerates the two sign-in backends, Firebase and Digits, as constants.
 */
package com.cydeno.flipsi.objects;

public enum AuthProvider {
    FIREBASE,
    DIGITS
}
