// Stand-in for FirebaseUI Auth's sign-in screen (com.firebase.ui.auth.KickoffActivity, not served
// by any registry). It takes the phone number the user types and signs that number in with the
// stand-in FirebaseAuth, without an SMS code, in the form the app keeps (digits only). Leaving
// the screen with Back returns RESULT_CANCELED and no data, as the real screen does when the user
// cancels.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";
    static final String EXTRA_PROVIDERS = "com.firebase.ui.auth.providers";
    static final String EXTRA_TOS_URL = "com.firebase.ui.auth.tos_url";
    static final String EXTRA_THEME = "com.firebase.ui.auth.theme";

    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        phoneEdit = new EditText(this);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneEdit);
        Button signInButton = new Button(this);
        signInButton.setText(android.R.string.ok);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(signInButton);
        setContentView(layout);
    }

    private void signIn() {
        String phoneNumber = phoneEdit.getText().toString().replaceAll("\\D", "");
        // Digit-free input leaves the screen open with no message, whereas the real screen reports
        // the bad number.
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        FirebaseAuth.getInstance().signInWithPhoneNumber(phoneNumber);
        // The error code 0 marks success here; this screen returns only this result or, on Back, a
        // cancel, never an error.
        setResult(RESULT_OK, new IdpResponse(phoneNumber, 0).toIntent());
        finish();
    }
}
