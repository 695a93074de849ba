/*
 * Checks InputValidator's name, email, length and space rules on accepted and rejected samples.
 */
package com.cydeno.flipsi.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules LoginAccountFragment and EditProfileFragment check a new profile against. */
public class InputValidatorTest {

    @Test
    public void profileFieldsAreCheckedAsTheSignUpFormExpects() {
        // A hyphen, an apostrophe and a space pass in a name; a semicolon or an empty name fails.
        assertTrue(InputValidator.isValidName("Anna-Maria O'Neil"));
        assertFalse(InputValidator.isValidName("semi;colon"));
        assertFalse(InputValidator.isValidName(""));

        assertTrue(InputValidator.isValidEmail("anna@example.org"));
        assertFalse(InputValidator.isValidEmail("anna.example.org"));

        // Five characters is the shortest valid length, and null fails rather than throwing.
        assertFalse(InputValidator.isValidLength("1234"));
        assertTrue(InputValidator.isValidLength("12345"));
        assertFalse(InputValidator.isValidLength(null));
        assertFalse(InputValidator.hasNoSpaces("pass word"));
    }
}
