/*
 * Collects a name, an email address, a feedback type, the message text and a reply-wanted flag,
 * then passes them to an email app through a send chooser. The send button requires all three text
 * fields to be filled and the email to be valid before it builds the subject and body, and the
 * floating action button simply clicks that button.
 */
package com.cydeno.flipsi.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.utils.InputValidator;

public class FeedbackFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_feedback, container, false);
        final EditText nameEditText = (EditText) view.findViewById(R.id.etName);
        final EditText emailEditText = (EditText) view.findViewById(R.id.etEmail);
        final Spinner typeSpinner = (Spinner) view.findViewById(R.id.spFeedbackType);
        final EditText bodyEditText = (EditText) view.findViewById(R.id.etFeedbackBody);
        final CheckBox checkResponsePrefer = (CheckBox) view.findViewById(R.id.cbResponse);
        Button sendButton = (Button) view.findViewById(R.id.btnSendFeedback);

        // From the first touch until the finger lifts, the body field asks its parent not to
        // intercept, so drags scroll the text rather than the surrounding container; returning
        // false keeps normal editing working.
        bodyEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String nameString = nameEditText.getText().toString();
                String emailString = emailEditText.getText().toString();
                String bodyString = bodyEditText.getText().toString();

                // An empty field shows a toast and an invalid email sets an inline error on the
                // email field; nothing is sent in either case.
                if (!TextUtils.isEmpty(nameString)
                        && !TextUtils.isEmpty(emailString)
                        && !TextUtils.isEmpty(bodyString)) {

                    if (!InputValidator.isValidEmail(emailString)) {
                        emailEditText.setError(getString(R.string.incorrect_email));
                    } else {
                        String mail = "support@mail.example";
                        // Example: with the type "Bug" selected, the subject ends in " (Bug)", and
                        // the body is the message, a blank line, then "name (email)", followed by
                        // a " - " note when a reply is requested.
                        String subject = getString(R.string.app_name) + " " + getString(R.string.about_feedback) + " (" + typeSpinner.getSelectedItem().toString() + ")";
                        String body = bodyString + "\n\n" + nameString + " (" + emailString + ")";
                        if (checkResponsePrefer.isChecked()) {
                            body += " - " + getString(R.string.feedback_requires_response);

                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        // The message/rfc822 type limits the chooser to apps that handle email
                        // messages; the chooser is given no title.
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent, null));

                    }
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.error_fill_all, Toast.LENGTH_SHORT).show();
                }

            }
        });
        return view;
    }

    @Override
    protected void onFabClick() {
        // Uses the same validation and sending path as a tap on the send button.
        getView().findViewById(R.id.btnSendFeedback).performClick();
    }

    @Override
    protected int getTitleResId() {
        return R.string.about_feedback;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return false;
    }

    @Override
    protected boolean hasFab() {
        return true;
    }
}
