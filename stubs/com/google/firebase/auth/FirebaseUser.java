// Stand-in for Firebase Authentication's FirebaseUser (com.google.firebase.auth, not served by any
// registry): a user signed in with a phone number. Its ID token is "firebase-stub:" followed by
// that phone number, which the Flipsi server stand-in accepts in place of a Firebase-signed token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Ignores forceRefresh and completes at once, whereas Firebase may fetch a fresh token
        // over the network.
        return Tasks.forResult(new GetTokenResult("firebase-stub:" + phoneNumber));
    }
}
