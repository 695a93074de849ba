// Stand-in for FirebaseUI Auth's IdpResponse (com.firebase.ui.auth, not served by any registry):
// the result the stand-in sign-in screen KickoffActivity puts into its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    static final String EXTRA_PHONE_NUMBER = "com.firebase.ui.auth.phone_number";
    static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.error_code";

    private final String phoneNumber;
    private final int errorCode;

    IdpResponse(String phoneNumber, int errorCode) {
        this.phoneNumber = phoneNumber;
        this.errorCode = errorCode;
    }

    /**
     * Null when the screen was left without signing in (no result data).
     */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_PHONE_NUMBER),
                resultIntent.getIntExtra(EXTRA_ERROR_CODE, 0));
    }

    /**
     * The number holds digits only, as KickoffActivity stores it with no leading plus, unlike the
     * real response, which gives an E.164 number.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getErrorCode() {
        return errorCode;
    }

    Intent toIntent() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        return intent;
    }
}
