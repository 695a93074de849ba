// Stand-in for Firebase Authentication's GetTokenResult (com.google.firebase.auth, not served by
// any registry): the ID token handed out by the stand-in FirebaseUser.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
