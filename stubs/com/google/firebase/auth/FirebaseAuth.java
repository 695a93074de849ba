// Stand-in for Firebase Authentication's FirebaseAuth (com.google.firebase.auth, not served by any
// registry). It holds the user the stand-in sign-in screen (com.firebase.ui.auth.KickoffActivity)
// signed in, for the lifetime of the process.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Called by the stand-in sign-in screen once the user has entered a phone number.
     */
    public synchronized FirebaseUser signInWithPhoneNumber(String phoneNumber) {
        // Signs in at once, with no code sent or checked; Firebase's real FirebaseAuth has no such
        // method and signs in through a verified phone credential.
        currentUser = new FirebaseUser(phoneNumber);
        return currentUser;
    }
}
