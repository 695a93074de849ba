/*
 * Collects a phone number and passes it to the hosting activity, which must implement
 * PhoneFragmentInterface (onAttach enforces this). A valid entry is parsed and checked with
 * libphonenumber, and is then sent as a digit string while this fragment is replaced by a
 * ProgressFragment on the back stack. Meanwhile the account for network id 0 is loaded
 * asynchronously, and the host is told through onAccountReady, either when the load finishes or on
 * a later attach. Arguments can request one error dialog, and it is shown only after that load.
 * prepareAutoFill can type a stored number into the field one character at a time.
 */
package com.cydeno.flipsi.ui.login2;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.ui.adapters.CountryCodeAdapter;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.Locale;

public class PhoneFragment extends Fragment {

    private Button btnNext;
    private EditText phoneField;
    private TextView privacyView, helperText;
    private LinearLayout textContainer;
    private Spinner countrySpinner;

    /**
     * The host activity, set in onAttach and cleared in onDetach, so it is null while the fragment
     * is detached.
     */
    private PhoneFragmentInterface callback;

    /**
     * Kept so that an onAttach after the async load can still report onAccountReady.
     */
    private Account account;
    private String countryCode;
    private String phoneNumber;
    /**
     * Each row is a three-string array used by CountryCodeAdapter; index 0 holds the "choose
     * country" placeholder.
     */
    private ArrayList<String[]> countries;
    private CountryCodeAdapter countryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        countries = new ArrayList<>();
        // The placeholder row is the only entry added here, so it is the spinner's first item.
        String[] defaultRow = createCountryRow("----", getActivity());
        countries.add(defaultRow);
        countryAdapter = new CountryCodeAdapter(getActivity(), countries);
    }

    /**
     * Builds a spinner row of {dialing code, country name, region}. For "DE" this gives {"+49",
     * the locale's name for Germany, "DE"}. The "----" placeholder instead gets {"----", the
     * choose-country label, "----"}. A region with no dialing code, which libphonenumber reports
     * as 0, returns null.
     */
    private String[] createCountryRow(String regionCode, Context context) {
        String[] row = null;
        if (regionCode.equals("----")) {
            row = new String[] {regionCode, context.getString(R.string.choose_country), "----"};
        } else {
            int countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);
            if (countryCode != 0) {
                row = new String[] {"+" + countryCode, new Locale("", regionCode).getDisplayCountry(), regionCode};
            }
        }

        return row;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_phone, container, false);

        textContainer = (LinearLayout) root.findViewById(R.id.llText);
        phoneField = (EditText) root.findViewById(R.id.etPhone);
        helperText = (TextView) root.findViewById(R.id.tvHelper);
        privacyView = (TextView) root.findViewById(R.id.tvPrivacy);
        countrySpinner = (Spinner) root.findViewById(R.id.spCountryCode);
        btnNext = (Button) root.findViewById(R.id.btnNext);
        Button btnDigits = (Button) root.findViewById(R.id.btnDigits);
        btnDigits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onDigitsRequested();
            }
        });

        LogUtils.log("Login2PhoneFragment onCreateView " + savedInstanceState);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });

        // The adapter was built in onCreate, so a recreated view reuses the same country list.
        countrySpinner.setAdapter(countryAdapter);
        return root;
    }

    /**
     * The string sent to the host is the country code followed by the national number, with no '+'
     * and no spaces. For example, +49 30 123456 becomes "4930123456". Nothing is sent when
     * validation fails, and the field then shows the error instead.
     */
    public void logIn() {
        PhoneNumber phoneNumber = validatePhone();
        if (phoneNumber != null) {
            String phoneStr = String.valueOf(phoneNumber.getCountryCode()) + String.valueOf(phoneNumber.getNationalNumber());
            LogUtils.log("Login2PhoneFragment logIn " + phoneStr);
            showProgress(R.string.entry_to_flips, 1);
            callback.logIn(phoneStr);
        }
    }

    /**
     * The progress screen is shown before the host is asked to start the download, sliding up from
     * the bottom.
     */
    private void startDownload() {
        showProgress(R.string.download, 2);
        callback.onDownloadRequested();
    }

    /**
     * Animation 1 slides in horizontally and animation 2 slides up from the bottom; any other
     * value uses no custom animation. The transaction replaces R.id.container, tags the new
     * fragment "progress_fragment" and is added to the back stack, so Back returns to this screen.
     */
    private void showProgress(int resId, int animation) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (animation == 1) {
            transaction.setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out,
                    R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out);
        } else if (animation == 2) {
            transaction.setCustomAnimations(R.animator.slide_bottom_to_up_in,
                    R.animator.fade_out, R.animator.fade_in, R.animator.slide_up_to_bottom_out);
        }
        transaction.replace(R.id.container, ProgressFragment.newInstance(resId), "progress_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The keyboard is only dismissed when some view has focus, because its window token is
     * required.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns null, after setting an error on the field, when the input is empty, cannot be
     * parsed, or is not a valid number for its region. The keyboard is hidden first so the error
     * is visible.
     */
    private PhoneNumber validatePhone() {
        hideKeyboard();
        String enteredNumber = phoneField.getText().toString();
        LogUtils.log("Login2PhoneFragment validatePhone " + enteredNumber);
        PhoneNumber phoneNumber = null;
        if (enteredNumber.isEmpty() == true) {
            phoneField.setError(getString(R.string.error_enter_phone));
        } else {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // countryCode is the default region for numbers entered without '+'. When it is
                // null, libphonenumber only accepts input that starts with '+'.
                phoneNumber = phoneUtil.parse(enteredNumber, countryCode);
            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
            }

            if (phoneNumber == null || !phoneUtil.isValidNumber(phoneNumber)) {
                phoneField.setError(getString(R.string.invalid_phone));
                // A number that parses but fails isValidNumber is discarded here, so callers never
                // receive it.
                phoneNumber = null;
            }
        }
        return phoneNumber;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Network id 0 is looked up; the callback sets account and notifies the host if one is
        // attached.
        AccountStorage.getInstance(getActivity().getApplicationContext()).getAccountByNetIdAsync(0, new AccountStorage.AccountCallback() {
            @Override
            public void onAccountResult(Account acc) {
                account = acc;
                if (callback != null) {
                    callback.onAccountReady();
                }

                // Arguments may ask for a dialog. It is shown once, after the account has loaded,
                // and only while the fragment is attached.
                Bundle bundle = getArguments();
                if (bundle != null && isAdded()) {
                    showDialogFromArguments(bundle);
                    // Removing the key means a later onActivityCreated reads dialog_type as 0,
                    // which matches no case, so the dialog is not shown again.
                    bundle.remove("dialog_type");
                }
            }
        });
    }

    // Types the formatted number into the field one character at a time
    private void inputPhoneNumber() {
        LogUtils.log("Login2PhoneFragment inputPhoneNumber1 " + phoneNumber);
        try {
            // The stored number is parsed against countryCode and formatted without its prefix. If
            // parsing fails, the stack trace is printed and nothing is typed.
            String formatNumber = formatPhone(PhoneNumberUtil.getInstance().parse(phoneNumber, countryCode));
            LogUtils.log("Login2PhoneFragment inputPhoneNumber2 " + formatNumber);
            final String text = formatNumber;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop runs from 0 through the full length, so the field goes from empty
                    // to the complete text. "30 123456" takes ten steps of 50 ms each.
                    for(int i = 0; i <= text.length(); i++){
                        final String t = text.substring(0, i);
                        // setText must run on the UI thread, so each prefix is posted to the field
                        // rather than set from this worker thread.
                        phoneField.post(new Runnable() {
                            @Override
                            public void run() {
                                phoneField.setText(t);
                                phoneField.setSelection(t.length());
                            }
                        });
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats in the international style and then strips the leading "+code" and following spaces.
     * For example, +49 30 123456 becomes "30 123456".
     */
    private String formatPhone(PhoneNumber phoneNumber) {
        String formatPhone = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberFormat.INTERNATIONAL);
        formatPhone = formatPhone.replaceFirst("^\\+" + phoneNumber.getCountryCode() + "\\s*", "");
        LogUtils.log("Login2PhoneFragment getFormatPhone " + formatPhone);
        return formatPhone;
    }

    /**
     * Does nothing without a non-empty phoneNumber. The Handler is bound to the calling thread's
     * Looper, so this must be called from a thread that has one, such as the main thread.
     */
    public void prepareAutoFill() {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    inputPhoneNumber();
                }
            }, 200);
        }
    }

    /**
     * Alpha is set to 0 before the container becomes visible so that it does not flash at full
     * opacity before the 500 ms fade starts.
     */
    public void showContainer() {
        textContainer.setAlpha(0);
        textContainer.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(textContainer, "alpha", 0, 1);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * A missing dialog_type key reads as 0 and shows nothing; types 1 and 2 both show the
     * "message" argument in an error dialog.
     */
    private void showDialogFromArguments(Bundle args) {
        int dialogType = args.getInt("dialog_type");
        switch (dialogType) {
            case 1:
                showErrorDialog(args.getString("message"));
                break;

            case 2:
                showErrorDialog(args.getString("message"));
                break;
        }
    }

    /**
     * The positive button calls logIn again with whatever is currently in the field.
     */
    protected void showErrorDialog(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(errorMessage);
        builder.setPositiveButton(getString(R.string.btn_login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logIn();
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);
        builder.setCancelable(true);
        builder.show();
    }

    // ================= Interface implementation ====================
    public interface PhoneFragmentInterface {
        void logIn(String phone);
        void onDownloadRequested();
        void onDigitsRequested();
        void onAccountReady();
    }

    /**
     * Only an Activity context reaches the Activity overload, which sets up the callback; any
     * other context skips that setup.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = null;
        if (context instanceof Activity){
            activity = (Activity) context;
        }
        if (activity != null)
            onAttach(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (PhoneFragmentInterface) activity;
            // If the account finished loading before this attach, the host is notified now,
            // because the async callback found no host to tell.
            if (account != null) {
                callback.onAccountReady();
            }
        } catch (ClassCastException e) {
            // A host that does not implement the interface fails right away at attach, with a
            // message naming it.
            throw new ClassCastException(activity.toString() + " must implement PhoneFragmentInterface");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that the async account callback, which checks for null, does not call a
        // detached activity.
        callback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registers the destroyed fragment with LeakCanary when the application supplies a
        // watcher.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) refWatcher.watch(this);
    }
}
