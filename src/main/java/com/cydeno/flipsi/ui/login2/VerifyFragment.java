/*
 * Collects a verification code, either typed by the user or taken from an incoming SMS, and hands
 * it to the host activity through VerifyCallback. newInstance stores the code type, an email and a
 * dialog flag as arguments, and onCreateView reads them. Type 2 (e-mail) can open an email prompt.
 * Type 1 (SMS) registers an SMS receiver, and every type except 2 runs a resend countdown measured
 * from the stored registration start time. Sending, resending and entering an email each first
 * replace the container with a ProgressFragment and then call the callback. onAttach sets the
 * callback; onDetach clears it and unregisters the receiver, and onDestroyView cancels the timer.
 */
package com.cydeno.flipsi.ui.login2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.telephony.SmsMessage;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VerifyFragment extends Fragment {

    /**
     * Contract the host activity must implement; onAttach casts the activity to it and throws
     * ClassCastException if it does not.
     */
    public interface VerifyCallback
    {
        void sendCode(String code);
        void onResendRequested();
        void onEmailEntered(String email);
    }

    private TextView noCodeText;
    private Button nextButton;
    private EditText codeInput;
    private int codeType;
    private String email;
    private TextView infoText;
    private VerifyCallback callback;

    /**
     * Non-null only while registered with the activity; each place that unregisters it also sets
     * it to null, so a later check does not unregister it twice.
     */
    private BroadcastReceiver smsReceiver;

    /**
     * Kept so onDestroyView can cancel it before its ticks touch views that are gone.
     */
    private CountDownTimer resendTimer;

    /**
     * askForEmail is only read when type is 2.
     */
    public static VerifyFragment newInstance(int type, String e, boolean askForEmail)
    {
        VerifyFragment f = new VerifyFragment();
        Bundle b = new Bundle(3);
        b.putInt("type", type);
        b.putString("email", e);
        b.putBoolean("show_dialog", askForEmail);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_verify, container, false);

        codeInput = (EditText) root.findViewById(R.id.etCode);
        infoText = (TextView) root.findViewById(R.id.tvText);
        nextButton = (Button) root.findViewById(R.id.btnNext);
        noCodeText = (TextView) root.findViewById(R.id.tvNoCode);

        // Arguments are null when the fragment is not built through newInstance; codeType then
        // stays 0 and email stays null, so setupViews takes the countdown branch.
        Bundle args = getArguments();
        if(args != null)
        {
            codeType = args.getInt("type");
            switch (codeType)
            {
                case 2: // code sent by e-mail
                    if(args.getBoolean("show_dialog"))
                    {
                        // On a first creation the email field is still null here, so the dialog
                        // prefills from the device account email; the next line then overwrites
                        // the field with the argument value.
                        showEmailDialog();
                    }
                    email = args.getString("email");
                    break;
                case 1: // code sent by SMS
                    registerSmsReceiver();
                    break;
            }
        }

        setupViews();

        return root;
    }

    private void setupViews() {
        if(codeType == 2)
        {
            codeInput.setHint(R.string.verify_hint);
            noCodeText.setText(R.string.no_email_code);
            // A null email is formatted as an empty string so the text never shows "null".
            infoText.setText(String.format(getString(R.string.email_text), email != null ? email : ""));

        }
        else
        {
            checkResendState();
        }

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an empty field is rejected, by an error on the input; whitespace alone
                // still gets sent.
                if(!codeInput.getText().toString().isEmpty())
                {
                    sendCode();
                }
                else
                {
                    codeInput.setError(getString(R.string.enter_sms_code));
                }
            }
        });
    }

    private void checkResendState() {
        // Milliseconds since the stored registration start. Example: started 120000 ms ago, so the
        // countdown runs 180000 ms (03:00). At 300000 ms or more the resend link shows at once.
        long timeAfterRegistration = System.currentTimeMillis() - AppPrefs.getRegStartTime(getActivity());
        if(timeAfterRegistration < 300000)
        {
            startResendCountdown(300000 - timeAfterRegistration);
        }
        else
        {
            showResendLink();
        }
    }

    private void showResendLink()
    {
        noCodeText.setText(R.string.resend);
        noCodeText.setTextColor(getResources().getColor(R.color.myAccentColor));
        noCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });
    }

    private void startResendCountdown(long pMillis)
    {
        noCodeText.setTextColor(Color.GRAY);
        // Ticks once per second; onFinish turns the grey countdown into the clickable resend link.
        resendTimer = new CountDownTimer(pMillis, 1000) {
            public void onTick(long millisUntilFinished) {
                // The remaining time is formatted as a Date in UTC so mm:ss shows the duration
                // without a local offset; for example, 65000 ms gives "01:05".
                SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String time = sdf.format(new Date(millisUntilFinished));
                noCodeText.setText(getString(R.string.resend_after, time));
            }

            public void onFinish() {
                showResendLink();
            }
        }.start();
    }

    private void resendCode() {
        com.cydeno.flipsi.ui.KeyboardAwareScroller.hideKeyboard(getActivity());
        // No back stack here, so Back does not bring this screen back after a resend; sendCode
        // below does add one.
        showProgress(R.string.entry_to_flips, false);
        callback.onResendRequested();
    }

    private void sendCode() {
        // Guards the keyboard and fragment-manager calls, which need an attached activity.
        if(getActivity() != null) {
            com.cydeno.flipsi.ui.KeyboardAwareScroller.hideKeyboard(getActivity());
            showProgress(R.string.server_code_confirmation, true);
            callback.sendCode(codeInput.getText().toString());
        }
    }

    private void showProgress(int pText, boolean pBackstack) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
        // The progress screen is registered under the tag "progress_fragment".
        ft.replace(R.id.container, ProgressFragment.newInstance(pText), "progress_fragment");
        if(pBackstack)
        {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    private void showEmailDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.enter_email);

        // Inflated with a null parent because the dialog supplies its own container.
        LinearLayout dv = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.email_enter_dialog2, null);
        builder.setView(dv);
        final EditText etEmail = (EditText) dv.findViewById(R.id.etEmail);
        if (email == null) {
            email = AppUtils.getAccountEmail(getActivity());
        }
        if (email != null) {
            etEmail.setText(email);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This local shadows the field, so the typed address is passed to the callback but
                // not stored in the field.
                String email = etEmail.getText().toString();
                // An empty address just closes the dialog without sending anything.
                if(!email.isEmpty() && getActivity() != null)
                {
                    showProgress(R.string.server_send_progress, true);
                    callback.onEmailEntered(email);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void registerSmsReceiver()
    {
        // Drops any earlier receiver first, so at most one is registered per fragment.
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context pContext, Intent pIntent) {

                Bundle extras = pIntent.getExtras();
                if (extras == null) {
                    return;
                }
                try {
                    // The SMS_RECEIVED broadcast carries the raw PDUs under "pdus"; each one is
                    // decoded into an SmsMessage.
                    Object[] pdus = (Object[]) extras.get("pdus");
                    if(pdus == null)
                    {
                        return;
                    }

                    for (Object pdu : pdus) {
                        SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
                        String messageBody = msg.getDisplayMessageBody();

                        if (messageBody == null || messageBody.isEmpty()) {
                            continue;
                        }
                        // Only a message that contains the app name string counts; the first such
                        // message is used and the loop stops.
                        if (messageBody.contains(getString(R.string.app_name))) {
                            // Unregisters on the first match so later messages do not refill the
                            // field or submit again.
                            if (getActivity() != null && smsReceiver != null) {
                                getActivity().unregisterReceiver(smsReceiver);
                                smsReceiver = null;
                            }
                            // Strips every non-digit, so a body such as "code: 12-34" becomes
                            // "1234".
                            messageBody = String.valueOf(messageBody).replaceAll("\\D+", "");
                            codeInput.setText(messageBody);

                            sendCode();

                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure while decoding is printed and that broadcast is ignored.
                    ex.printStackTrace();
                }
                return;
            }
        };
        // Registered on the activity, which is why every unregister also goes through
        // getActivity().
        getActivity().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);

        try {
            callback = (VerifyCallback) pActivity;
        } catch (ClassCastException e) {
            throw new ClassCastException(pActivity.toString() + " must implement LoginVerifyFragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        callback = null;
        // Unregisters only if it is still registered, for example when no matching SMS ever
        // arrived.
        if (getActivity() != null && smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Cancels before the views go away so onTick and onFinish never write to a destroyed view.
        if(resendTimer != null)
        {
            resendTimer.cancel();
            resendTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to LeakCanary to check it gets collected; getRefWatcher may
        // return null.
        com.squareup.leakcanary.RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

}
