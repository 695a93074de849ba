/*
 * Runs the phone-based sign-in and sign-up flow. On a fresh start it looks up the stored account
 * and either goes straight to the next screen or builds a start screen, where login,
 * code-verification and registration fragments take turns in one container. Each network step
 * parses a JSON reply whose "code" of zero means success; other codes go to handleError or to a
 * local switch. phone, regToken, account and isInitViews are shared across steps and kept in the
 * instance-state bundle. isInitViews says whether the start screen exists, and isAlive stops
 * dialogs and fragment swaps after onDestroy.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.AppConfig;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.b.AccountManager;
import com.cydeno.flipsi.b.LocaleUtils;
import com.cydeno.flipsi.b.PreferenceUtils;
import com.cydeno.flipsi.b.SessionManager;
import com.cydeno.flipsi.c.LocationUtils;
import com.cydeno.flipsi.c.Logger;
import com.cydeno.flipsi.network.NetworkManager;
import com.cydeno.flipsi.network.flipsnetwork.ConnectionState;
import com.cydeno.flipsi.network.flipsnetwork.FlipsNetworkClient;
import com.cydeno.flipsi.push.PushManager;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.ui.b.AlertDialogBuilder;
import com.cydeno.flipsi.ui.b.LanguageDialog;
import com.cydeno.flipsi.ui.c.LoadingFragment;
import com.cydeno.flipsi.ui.c.LoginFragment;
import com.cydeno.flipsi.ui.c.RegistrationFragment;
import com.cydeno.flipsi.ui.c.VerifyCodeFragment;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the LoginFragment and VerifyCodeFragment listener callbacks (logIn, sendCode,
 * verifyByEmail), so those fragments move the flow forward by calling into this activity.
 */
public class LoginActivity extends FragmentActivity implements LoginFragment.LoginListener, VerifyCodeFragment.VerifyCodeListener {

    /**
     * Set by finishLoginFlow just before it rebuilds the start screen, so that showStartScreen
     * shows LoginFragment instead of auto-logging in. showStartScreen clears it again after
     * committing its fragment. Because it is static it is shared by all instances of the activity,
     * not saved per instance.
     */
    public static boolean autoLoginSuppressed;

    /**
     * Last phone number used by logIn, startRegistration or loadAccount; sendCode and
     * verifyByEmail overwrite it with the value saved in preferences.
     */
    private String phone;

    /**
     * Registration token from the register reply, also written to preferences because the
     * verification steps read it from there.
     */
    private String regToken;
    /**
     * Current account, coming from the stored lookup, a login update or the restored bundle;
     * loadAccount writes profile fields into this object, so it must be set before a profile load.
     */
    private Account account;
    /**
     * True once the root layout was set by showStartScreen or restored; when false, errors end the
     * activity or rebuild the start screen instead of just swapping fragments.
     */
    private boolean isInitViews;
    private AccountManager accountManager;

    // to prevent showing dialogs after the activity is destroyed
    private boolean isAlive;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isAlive = true;
        accountManager = AccountManager.getInstance(getApplicationContext());
        if (savedInstanceState != null) {
            phone = savedInstanceState.getString("phone");
            regToken = savedInstanceState.getString("regToken");
            isInitViews = savedInstanceState.getBoolean("isInitViews");
            account = savedInstanceState.getParcelable("account");
            if (isInitViews) {
                setContentView(R.layout.activity_login_root);
                setLanguageButtonText();
            }
        } else {
            // Applies the saved locale before any view exists so the first layout is inflated in
            // that language.
            LocaleUtils.applyLocale(getBaseContext());

            accountManager.getAccount(0, new AccountManager.AccountCallback() {
                @Override
                public void onAccountResult(Account account) {
                    LoginActivity.this.account = account;
                    // && binds tighter than ||, so the start screen is shown when there is no
                    // account, or when the account has neither a name nor an image and
                    // registration is not completed. For example, an account with a null name, a
                    // null image and registration completed goes to openNextScreen.
                    if (account == null || (account.getFirst_name() == null && account.getImage() == null) && !PreferenceUtils.isRegistrationCompleted(getApplicationContext())) {
                        showStartScreen();
                    } else {
                        if (account.getUid() != null) {
                            FlurryAgent.setUserId(account.getUid());
                        }
                        openNextScreen();
                    }
                }
            });
            // Runs alongside the account lookup; its result only goes to analytics and does not
            // affect the flow.
            fetchLocation();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same keys that onCreate reads back; account is stored as a Parcelable.
        super.onSaveInstanceState(outState);
        outState.putString("phone", phone);
        outState.putString("regToken", regToken);
        outState.putBoolean("isInitViews", isInitViews);
        outState.putParcelable("account", account);
    }

    private void showStartScreen() {
        // Set before any request starts, so that callbacks from the requests below take the
        // fragment-swapping branches.
        isInitViews = true;

        PushManager.getInstance(getApplicationContext()).register();

        setContentView(R.layout.activity_login_root);
        setLanguageButtonText();

        // A pending login takes priority over auto-login and over the plain login form.
        final ConnectionState connectionState = new ConnectionState();

        if(connectionState.hasPendingLogin(this)){
            startSessionLogin(connectionState);
        } else{
            Fragment fragment;

            // Auto-login only reloads the profile for the stored phone through loadAccount; it
            // sends no new login request. It is skipped once after finishLoginFlow set
            // autoLoginSuppressed.
            if (account != null && account.getPhone() != null && !autoLoginSuppressed) {
                fragment = new LoadingFragment();
                Bundle arguments = new Bundle();
                arguments.putString("text", getString(R.string.getting_account_info));
                fragment.setArguments(arguments);
                loadAccount(account.getPhone());  // Auto login
            } else {
                FlurryAgent.logEvent("First launch app");
                fragment = new LoginFragment();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();

            // The fragment is added, not replaced, because setContentView just gave the container
            // a fresh empty view; commitAllowingStateLoss lets this run from async callbacks after
            // state is saved.
            fragmentManager
                    .beginTransaction()
                    .add(R.id.container, fragment)
                    .commitAllowingStateLoss();

            autoLoginSuppressed = false;
        }

    }

    private void startSessionLogin(ConnectionState connectionState) {
        // Shows a loading fragment while logIn runs with the phone kept by ConnectionState. The
        // phone is read before clear() wipes it.
        LoadingFragment fragment = new LoadingFragment();
        Bundle arguments = new Bundle();
        arguments.putString("text", getString(R.string.getting_account_info));
        fragment.setArguments(arguments);
        logIn(connectionState.getPhone());

        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .commitAllowingStateLoss();

        // The pending state is cleared in both ConnectionState and preferences right after the
        // request is issued, whatever its outcome, so the next start does not repeat it.
        connectionState.clear(getApplicationContext());
        PreferenceUtils.setPendingLogin(getApplicationContext(), false);
    }


    private void setLanguageButtonText() {
        // Finds the current default language in the languageVal array, ignoring case, and falls
        // back to "en". For example, if the array holds "ru" and the locale language is "ru", the
        // button shows "RU"; with no match it shows "EN".
        Button btnLang = (Button) findViewById(R.id.btnLang);
        String[] arrLang = getResources().getStringArray(R.array.languageVal);
        String currLang = Locale.getDefault().getLanguage();

        String langVal = "en";

        for (String lang : arrLang) {
            if (lang.equalsIgnoreCase(currLang)) {
                langVal = lang;
                break;
            }
        }

        btnLang.setText(langVal.toUpperCase());
    }

    @Override
    public void logIn(final String phone) {
        // Does nothing after onDestroy, so no request callback can reach a dead activity from
        // here.
        if (isAlive) {
            this.phone = phone;
            FlipsNetworkClient.getInstance(getApplicationContext())
                    .login(phone, new FlipsNetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(String result) {
                            JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                            int code = object.get("code").getAsInt();
                            if (code == 0) {
                                // On success builds a fresh account with netId 0, so accId is "0_"
                                // plus the uid, e.g. uid "abc" gives "0_abc". sess_expired_at is
                                // multiplied by 1000, e.g. 1500 becomes 1500000.
                                Account account = new Account();

                                account.setUid(object.get("uid").getAsString());
                                account.setEnabled(true);
                                account.setNetId(0);
                                account.setAccId(account.getNetId() + "_" + account.getUid());
                                account.setPhone(phone);

                                account.setSession_handle(object.get("sessid").getAsString());
                                account.setExpires_in(object.get("sess_expired_at").getAsLong() * 1000);
                                // After the account is stored, the returned copy becomes the field
                                // and is handed to the network client, so later profile calls use
                                // the new session.
                                accountManager.updateAccount(account, new AccountManager.AccountUpdateListener() {
                                    @Override
                                    public void onAccountUpdated(Account account) {
                                        LoginActivity.this.account = account;
                                        FlipsNetworkClient.getInstance(getApplicationContext()).setAccount(account);
                                        loadAccountOrFinish();
                                    }
                                });
                            } else if (code == 8) {
                                // Code 8 removes the stored account. With a start screen the same
                                // phone goes straight into registration. Without one, the start
                                // screen is built first, so the error dialog has a screen behind
                                // it.
                                clearAccount();

                                if (isInitViews) {
                                    startRegistration(phone);
                                } else {
                                    finishLoginFlow();
                                    showErrorDialog(getString(R.string.account_not_exist));
                                }
                            } else {
                                handleError(result);
                            }
                        }
                    });
        }
    }

    public void startRegistration(final String phone) {
        if (isAlive) {
            Map<String, String> params = new HashMap<>();
            // The analytics event records which store build is running.
            params.put("store", String.valueOf(AppConfig.store));
            FlurryAgent.logEvent("Start Registration", params);
            this.phone = phone;

            // Saved to preferences because sendCode and verifyByEmail read the phone from there,
            // not from the field.
            PreferenceUtils.savePhone(phone, getApplicationContext());

            FlipsNetworkClient.getInstance(getApplicationContext())
                    .register(phone, new FlipsNetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(String result) {
                            JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                            if (object.get("code").getAsInt() == 0) {
                                regToken = object.get("regtoken").getAsString();
                                PreferenceUtils.saveRegToken(regToken, getApplicationContext());
                                Logger.log("LoginActivity SEND_SMS");
                                Bundle arguments = new Bundle();
                                // Type 1 opens the code-entry fragment in its SMS mode;
                                // verifyByEmail opens the same fragment with type 2.
                                arguments.putInt("type", 1);
                                showFragment(2, arguments);
                            } else {
                                handleError(result);
                            }
                        }
                    });
        }
    }


    @Override
    public void sendCode(String code) {
        // Logs the field value before it is replaced from preferences below.
        Logger.log("LoginActivity sendCode " + phone);
        // Both values are reloaded from preferences, so verification still works after the field
        // values were lost.
        phone = PreferenceUtils.getPhone(getApplicationContext());
        regToken = PreferenceUtils.getRegToken(getApplicationContext());

        if(phone != null && regToken != null){
            FlipsNetworkClient.getInstance(getApplicationContext())
                    .verifyCode(phone, code, regToken, new FlipsNetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(String result) {
                            JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                            if (object.get("code").getAsInt() == 0) {
                                Logger.log("LoginActivity onResult SUCCESS_REGISTER");
                                // A verified code is followed by a full logIn, which creates the
                                // session and the stored account.
                                logIn(phone);
                            } else {
                                handleError(result);
                            }
                        }
                    });
        }else{
            // If either value is missing, the user goes back to the login fragment. The analytics
            // report masks a present token as "***" and shows a missing one as "null".
            showErrorDialog(getString(R.string.error_registration));
            showFragment(1, null);
            FlurryAgent.onError("NULL_param_error", "LoginActivity sendCode. Param phone = " + phone + " regToken = " + (regToken == null ? "null" : "***"), new IllegalArgumentException());
        }
    }

    private void loadAccount(String phone) {
        this.phone = phone;
        // The profile request takes no phone; it relies on the session already held by the network
        // client, and the phone is only kept in the field.
        FlipsNetworkClient.getInstance(getApplicationContext())
                .loadProfile(new FlipsNetworkClient.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        Logger.log("LoginActivity loadAccount " + result);
                        JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                        if (object.get("code").getAsInt() == 0) {

                            // Only keys present in the profile overwrite the account, so missing
                            // keys keep their earlier values. vip counts as true only when it
                            // equals 1, e.g. 2 gives false.
                            JsonObject profile = object.getAsJsonObject("profile");
                            if (profile.has("nickname")) {
                                account.setFirst_name(profile.get("nickname").getAsString());
                            }

                            if (profile.has("email")) {
                                account.setEmail(profile.get("email").getAsString());
                            }


                            if (profile.has("avatar_url")) {
                                account.setImage(profile.get("avatar_url").getAsString());
                            }

                            if (profile.has("vip")) {
                                int vip = profile.get("vip").getAsInt();
                                account.setVip(vip == 1);
                            }

                            accountManager.updateAccount(account, new AccountManager.AccountUpdateListener() {
                                @Override
                                public void onAccountUpdated(Account account) {
                                    LoginActivity.this.account = account;
                                    // Uses the same name-or-image test as onCreate: a profile with
                                    // neither one is sent to the registration fragment (type 3) to
                                    // complete it.
                                    if (account != null && (account.getFirst_name() != null || account.getImage() != null)) {
                                        openNextScreen();
                                    } else {
                                        showFragment(3, null);
                                    }
                                }
                            });
                        } else {
                            handleError(result);
                        }
                    }
                });
    }


    public void registerAccount(final String phone, final String name, final String email, final File avatar) {
        // When phone, name and email are all null, the profile update is skipped and the flow goes
        // straight to the avatar upload or a profile reload. Every successful path ends in
        // loadAccount, which picks the next screen.
        if (phone == null && name == null && email == null) {
            if (avatar != null) {
                uploadAvatar(avatar);
            } else {
                loadAccount(account.getPhone());
            }
        } else {
            FlipsNetworkClient.getInstance(getApplicationContext())
                    .updateProfile(phone, name, new FlipsNetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(String result) {
                            JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                            if (object.get("code").getAsInt() == 0) {
                                FlurryAgent.logEvent("Registration SUCCESS");
                                if (avatar != null) {
                                    uploadAvatar(avatar);
                                } else {
                                    loadAccount(account.getPhone());
                                }
                            } else {
                                handleError(result);
                            }

                        }
                    });
        }
    }

    /**
     * A successful upload is followed by a profile reload, so the account picks up the new avatar
     * URL before the name-or-image test runs.
     */
    private void uploadAvatar(File avatar) {
        FlipsNetworkClient.getInstance(getApplicationContext())
                .uploadAvatar(avatar, new FlipsNetworkClient.ResponseCallback() {
                    @Override
                    public void onResponse(String result) {
                        Logger.log("LoginActivity uploadAvatar " + result);
                        JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                        if (object.get("code").getAsInt() == 0) {
                            loadAccount(account.getPhone());
                        } else {
                            handleError(result);
                        }
                    }
                });

    }

    private void loadAccountOrFinish() {
        // With a start screen the flow continues to the profile load; without one the activity
        // just finishes once the session is stored.
        if (isInitViews) {
            loadAccount(account.getPhone());
        } else {
            finish();
        }
    }

    public void openNextScreen() {
        // Skipped after onDestroy. Which screen opens next depends on the networks preference.
        if (isAlive) {

            if (PreferenceUtils.isShowNetworks(getApplicationContext())) {
                openNetworksScreen();
            } else {
                openMainScreen();
            }

            // run service after open first activity
            startNetworkService();
            finish();
        }
    }

    /**
     * Opens the network list screen.
     */
    protected void openNetworksScreen() {
        Intent networkIntent = new Intent(LoginActivity.this, NetworksActivity.class);
        startActivity(networkIntent);
    }


    /**
     * Opens the main screen, forwarding notification extras.
     */
    protected void openMainScreen() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);

        // Notification extras are forwarded only when notifWhithId is present; netId and the group
        // flag are copied along with it.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            String whithId = arguments.getString("notifWhithId");
            Logger.log("LoginActivity showNetworkList whithId " + whithId);

            if (whithId != null) {
                int netId = arguments.getInt("notifNetId");
                boolean isGroupChat = arguments.getBoolean("notifIsGroupChat");

                intent.putExtra("notifWhithId", whithId);
                intent.putExtra("notifIsGroupChat", isGroupChat);
                intent.putExtra("notifNetId", netId);
            }
        }

        // Loads the stored session handle into the network client before MainActivity starts.
        syncSession();

        FlurryAgent.logEvent("AutoLogin");
        startActivity(intent);
    }


    protected void startNetworkService() {
        // Starts the manager only if it is not already running, so repeated calls do nothing.
        NetworkManager manager = NetworkManager.getInstance(getApplicationContext());

        if (!manager.isRunning()) {
            manager.start();
        }
    }

    private void syncSession() {
        SessionManager sessionManager = SessionManager.getInstance(getApplicationContext());
        // load() must come before getSessionHandle so the handle reflects what is stored.
        sessionManager.load();
        String sessionHandle = sessionManager.getSessionHandle();
        FlipsNetworkClient.getInstance(getApplicationContext()).setSessionHandle(sessionHandle);
    }


    public void handleError(String result) {
        Logger.log("LoginActivity onError " + result);
        // Every branch picks a fragment (1 login, 2 code entry) and a message. Codes 4, 5, 2 and
        // 403 first call finishLoginFlow, which builds a start screen if none exists yet. Whatever
        // the branch, the code is reported to analytics at the end.
        JsonObject error = new JsonParser().parse(result).getAsJsonObject();

        int errorCode = error.get("code").getAsInt();

        switch (errorCode) {
            case 10:
                // Codes 10 and 6 show no dialog here; the message and dialog_type go to
                // LoginFragment as arguments.
                Bundle argum = new Bundle();
                argum.putInt("dialog_type", 2);
                argum.putString("message", getString(R.string.account_already_verify));
                showFragment(1, argum);
                break;
            case 6:
                Bundle argument = new Bundle();
                argument.putInt("dialog_type", 2);
                argument.putString("message", getString(R.string.device_already_register_and_verify));
                showFragment(1, argument);
                break;
            case 4:
                clearAccount();
                finishLoginFlow();
                showErrorDialog(getString(R.string.account_is_blocked));
                showFragment(1, null);
                break;
            case 5:
                clearAccount();
                finishLoginFlow();
                showErrorDialog(getString(R.string.device_is_blocked));
                showFragment(1, null);
                break;
            case 91: {
                // A missing userErrorCode shows as 0. For example, userErrorCode 7 gives the
                // connection-error text followed by "(7)". Without a start screen the message is a
                // toast and the activity finishes.
                int api = error.has("userErrorCode") ? error.get("userErrorCode").getAsInt() : 0;
                String message = getString(R.string.connection_error) + "(" + api + ")";

                if(isInitViews){
                    showErrorDialog(message);
                    showFragment(1, null);
                }else{
                    showToast(message);
                    finish();
                }
            }
            break;
            case 12: {
                showFragment(1, null);
                showErrorDialog(getString(R.string.error_send_sms_try_later));
                break;
            }
            case 2: {
                finishLoginFlow();
                showUpdateDialog();
            }
            break;
            case 19: {
                showErrorDialog(getString(R.string.incorrect_name));
                showFragment(1, null);
            }
            break;
            case 17: {
                showErrorDialog(getString(R.string.invalid_phone));
                showFragment(1, null);
            }
            break;
            case 90: {
                showErrorDialog(getString(R.string.no_gcm_reg_id));
                showFragment(1, null);
            }
            break;
            case 9: {
                showErrorDialog(getString(R.string.incorrect_verify_code));
                showFragment(2, null);
            }
            break;
            case 23: {
                showErrorDialog(getString(R.string.this_email_is_busy));
                showFragment(1, null);
            }
            break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                // HttpURLConnection.HTTP_FORBIDDEN is 403.
                finishLoginFlow();
                showErrorDialog(getString(R.string.forbidden));
                showFragment(1, null);
                break;
            case 429: {
                // This reply must carry left_min; its value is formatted into the message.
                int timeout = error.get("left_min").getAsInt();
                showErrorDialog(getString(R.string.access_forbidden_timeout, timeout));
                showFragment(1, null);
            }
            break;
            default:
                // Unlisted codes show the number in a toast, then return to the login fragment, or
                // finish if there is no start screen.
                showToast(getString(R.string.error_code) + " " + errorCode);
                if (isInitViews) {
                    showFragment(1, null);
                } else {
                    finish();
                }
                break;
        }

        FlurryAgent.onError("LoginActivity onError", "LoginActivity onError code = " + errorCode, new IllegalArgumentException());
    }

    // 1 = login, 2 = verify code, 3 = registration
    private void showFragment(int type, Bundle args) {
        // replace removes whatever fragment is in the container; commitAllowingStateLoss is needed
        // because this runs from network callbacks that may arrive after state is saved.
        if (isAlive) {
            Fragment fragment = null;
            switch (type) {
                case 1:
                    fragment = Fragment.instantiate(this, LoginFragment.class.getName(), args);
                    break;

                case 2:
                    fragment = Fragment.instantiate(this, VerifyCodeFragment.class.getName(), args);
                    break;

                case 3:
                    fragment = Fragment.instantiate(this, RegistrationFragment.class.getName(), args);
                    break;
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            fragmentTransaction.replace(R.id.container, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }


    private void showToast(String title) {
        // Uses the application context so the toast still shows when the activity finishes right
        // after, as in handleError.
        Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT).show();
    }

    protected void showErrorDialog(String message) {
        // No-op after onDestroy. The OK button has no listener, so it only dismisses the dialog,
        // and the dialog can also be cancelled.
        if (isAlive) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(message);
            dialogBuilder.setPositiveButton(getString(R.string.btn_ok), null);
            dialogBuilder.setCancelable(true);
            dialogBuilder.show();
        }
    }

    private void showUpdateDialog() {
        if (isAlive) {
            AlertDialogBuilder adb = new AlertDialogBuilder(this);

            adb.setMessage(getString(R.string.need_update_message));
            adb.setPositiveButton(getString(R.string.update), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String packageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("APP_UPDATE_URL" + packageName)
                        )
                        );
                    }

                }
            });
            adb.show();
        }
    }

    private void finishLoginFlow() {
        // Acts only when no start screen exists. It suppresses auto-login once, sends a local
        // "finish" broadcast within this process, then builds the start screen, so callers can
        // safely swap fragments and show dialogs after it.
        if (!isInitViews) {
            autoLoginSuppressed = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish"));
            showStartScreen();
        }
    }


    private void clearAccount() {
        // Removes the account held in the field from the stored accounts.
        AccountManager.removeAccount(account, getApplicationContext());
    }

    public void selectLang(final View view) {
        // The view passed in must be a TextView, since its label is set to the chosen language
        // code.
        new LanguageDialog(this, new LanguageDialog.LanguageSelectListener() {
            @Override
            public void onLanguageSelected(String lang) {
                // Detaching and reattaching the current fragment recreates its view, so its
                // strings are reloaded in the new language.
                LocaleUtils.setLanguage(lang, getApplicationContext());
                ((TextView) view).setText(lang.toUpperCase());

                // refresh screen
                Fragment fr = getSupportFragmentManager().findFragmentById(R.id.container);
                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();

                fm.detach(fr);
                fm.attach(fr);
                fm.commitAllowingStateLoss();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened here and closed in onStop.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending network callbacks check this flag before showing dialogs or fragments.
        isAlive = false;
    }


    private void fetchLocation() {
        // Reads the last known location off the main thread and passes it to analytics as floats;
        // nothing is sent when there is none.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Location location = LocationUtils.getLastLocation(getApplicationContext());
                if (location != null) {
                    FlurryAgent.setLocation((float) location.getLatitude(), (float) location.getLongitude());
                }
                return null;
            }
        }.execute();
    }

    @Override
    public void verifyByEmail(String email) {
        // Same preference reload and missing-value handling as sendCode.
        phone = PreferenceUtils.getPhone(getApplicationContext());
        regToken = PreferenceUtils.getRegToken(getApplicationContext());

        if (phone != null && regToken != null) {
            FlipsNetworkClient.getInstance(getApplicationContext())
                    .verifyEmail(phone, email, regToken, new FlipsNetworkClient.ResponseCallback() {
                        @Override
                        public void onResponse(String result) {
                            JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                            int code = object.get("code").getAsInt();
                            // Uses its own code table and never calls handleError, so code 6 here
                            // means an incorrect email. 66 opens email mode with the address from
                            // the reply, 65 reopens it with the busy-email dialog, and any other
                            // code returns to the login fragment with a toast.
                            switch (code) {
                                case 66: {
                                    String mail = object.get("email").getAsString();
                                    Bundle argum = new Bundle();
                                    argum.putInt("type", 2);
                                    argum.putString("email", mail);
                                    showFragment(2, argum);
                                    break;
                                }
                                case 65: {
                                    Bundle argument = new Bundle();
                                    argument.putInt("type", 2);
                                    argument.putBoolean("show_dialog", true);

                                    showFragment(2, argument);
                                    showErrorDialog(getString(R.string.this_email_is_busy));
                                    break;
                                }
                                case 6: {
                                    showErrorDialog(getString(R.string.incorrect_email));
                                    showFragment(1, null);
                                    break;
                                }
                                default:
                                    showToast(getString(R.string.error_code) + " " + code);
                                    showFragment(1, null);
                                    break;
                            }
                        }
                    }
            );
        } else {
            showErrorDialog(getString(R.string.error_registration));
            showFragment(1, null);
            // The analytics report masks a present token as "***".
            FlurryAgent.onError("NULL_param_error", "LoginActivity verifyByEmail. Param phone = " + phone + " regToken = " + (regToken == null ? "null" : "***"), new IllegalArgumentException());
        }
    }
}
