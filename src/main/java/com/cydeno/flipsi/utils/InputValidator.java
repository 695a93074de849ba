/*
 * Checks input strings with loose rules: an email shape, password length and whitespace, and an
 * allowed character set for names. Each method compiles its pattern on every call and returns a
 * plain boolean.
 */
package com.cydeno.flipsi.utils;

import java.util.regex.Pattern;

public class InputValidator {
    public static boolean isValidEmail(String email) {
        String emailPattern = "^.+@.+\\..+$";
        Pattern emailRegex = Pattern.compile(emailPattern);
        return emailRegex.matcher(email).matches();
    }

    /**
     * Accepts 5 to 50 characters inclusive and rejects null, unlike the regex checks, which need a
     * non-null argument.
     */
    public static boolean isValidLength(String password) {
        return password != null && password.length() >= 5 && password.length() <= 50;
    }

    public static boolean hasNoSpaces(String password) {
        String wsRegex = "^\\S+$";
        Pattern wsRegexPattern = Pattern.compile(wsRegex);
        return wsRegexPattern.matcher(password).matches();
    }

    public static boolean isValidName(String name) {
        // The lookahead limits the length to 1–255 characters. Letters of any script, digits,
        // whitespace, quotes, brackets, dot, underscore and hyphen are allowed.
        String regex = "^(?=.{1,255}$)[\\p{L}\\d\\s\\'\"(){}\\[\\]<>._-]+$";
        Pattern nameRegexPattern = Pattern.compile(regex);
        return nameRegexPattern.matcher(name).matches();
    }
}
