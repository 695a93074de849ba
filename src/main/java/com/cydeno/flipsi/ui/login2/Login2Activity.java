/*
 * Runs the phone-number login and registration screen. On a fresh start it loads the stored
 * account for network id 0 and then does one of three things: it opens the main activity, it
 * builds the login layout and puts a fragment in the container, or it logs in automatically from
 * saved session prefs. Phone proof comes from FirebaseUI. Its ID token is stored in AppPrefs, and
 * server calls then chain through FlipsApi callbacks: register, then verifyFirebase, then logIn;
 * logIn itself goes authenticate, store account, getProfile. Each reply is JSON with an integer
 * "code", where 0 moves the chain on and other values go to onLoginError. The shared fields phone,
 * regToken, account and requestCancelled are read by these callbacks, and isActive stops UI work
 * after onDestroy.
 */
package com.cydeno.flipsi.ui.login2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.NetworkIds;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.LocaleHelper;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.flipsnetwork.SessionPrefs;
import com.cydeno.flipsi.network.jsmanager.JsActivity;
import com.cydeno.flipsi.network.requests.PageSpiceRequest;
import com.cydeno.flipsi.network.results.StringResponse;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Vip;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.dialog.YesNoDialog;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the fragments it hosts, so each fragment reports user
 * actions here and this class makes every network call and every fragment swap.
 */
public class Login2Activity extends JsActivity implements LoginAccountFragment.LoginAccountListener,
        LanguageFragment.OnLangChangeListener, PhoneFragment.PhoneFragmentInterface, VerifyFragment.VerifyCallback {
    /**
     * Request code for the FirebaseUI sign-in activity. onActivityResult matches on it and passes
     * any other code to the superclass.
     */
    private static final int RC_SIGN_IN = 254;
    /**
     * True once the login layout has been built by showInitialScreen, or restored from saved
     * state. When false, the activity is logging in without showing its screens, so errors and
     * success finish or reset the activity instead of moving between fragments.
     */
    private boolean viewsInitialized;
    /**
     * Static, so it outlives one instance. finishLoginFlow sets it so that the next
     * showInitialScreen shows the phone fragment even if the stored account has a phone;
     * showInitialScreen clears it after committing a fragment.
     */
    public static boolean finishRequested;
    private Account account;
    private String regToken;
    private String phone;
    /**
     * Set in onCreate (only when SDK is 14 or more) and cleared in onDestroy. Callbacks check it
     * before touching fragments or dialogs.
     */
    private boolean isActive;
    private Button langButton;

    private FrameLayout container;
    /**
     * Set when the phone-fragment reveal animation ends. After that, onAccountReady only shows the
     * fragment's container instead of animating again.
     */
    private boolean logoAnimationDone;
    private AccountStorage accountStore;
    /**
     * Time at which showInitialScreen ran. onAccountReady uses it to keep the reveal at least one
     * second after the screen appeared.
     */
    private long startTime;
    /**
     * Reset to false before each request. onBackPressed sets it to true while a progress fragment
     * exists, and every response handler returns early when it is true, so late replies change
     * nothing.
     */
    private boolean requestCancelled;

    /**
     * Used by onDigitsRequested and onActivityResult. This class never assigns it, so it must
     * already be set before those run.
     */
    MixpanelAPI mixpanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dependency injection runs first, before the superclass or this method sets up anything
        // else.
        FlipsApp.getAppComponent().inject(this);
        super.onCreate(savedInstanceState);

        // Below API 14 only a fixed error layout is shown. All other setup is skipped, including
        // setting isActive.
        if (Build.VERSION.SDK_INT < 14) {
            showAmazonErrorLayout();
            return;
        }

        isActive = true;
        accountStore = AccountStorage.getInstance(getApplicationContext());

        // On recreation the layout and fields are restored directly. No account lookup, locale
        // change or fragment transaction happens, because the fragment manager restores the
        // fragments that already existed.
        if (savedInstanceState != null) {
            setContentView(R.layout.activity_login2);
            container = (FrameLayout) findViewById(R.id.container);
            langButton = (Button) findViewById(R.id.btnLang);
            updateLanguageButton();
            phone = savedInstanceState.getString("phone");
            regToken = savedInstanceState.getString("regToken");
            viewsInitialized = savedInstanceState.getBoolean("isInitViews");
            account = savedInstanceState.getParcelable("account");
        } else {
            LocaleHelper.applySavedLocale(getBaseContext());
            // Looks up the stored account for network id 0 without blocking. The callback chooses
            // the first screen.
            accountStore.getAccountByNetIdAsync(0, new AccountStorage.AccountCallback() {
                @Override
                public void onAccountResult(Account account) {
                    Login2Activity.this.account = account;

                    // Chooses the phone flow (type 0) when there is no account, or when the
                    // account has neither a name nor an image and the skip-account preference is
                    // off. Example: an account with a phone but no name or image, skip off, goes
                    // to showInitialScreen(0), which then loads profile info for that phone.
                    if (account == null || (account.getFirst_name() == null && account.getImage() == null
                            && !AppPrefs.isSkipAccScreen(getApplicationContext()))) {

                        showInitialScreen(0);
                    } else {
                        if (account.getUid() != null) {
                            FlurryAgent.setUserId(account.getUid());
                        }

                        // A complete account on its first launch gets the networks screen (type
                        // 1). Otherwise onSkip opens the main activity and finishes.
                        if (AppPrefs.isFirstFlipsiLaunch(getApplicationContext())) {
                            showInitialScreen(1);
                        } else {
                            onSkip();
                        }
                    }
                }
            });

            // The location lookup runs only on a fresh start, not when state is restored.
            updateLocation();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("phone", phone);
        outState.putString("regToken", regToken);
        outState.putBoolean("isInitViews", viewsInitialized);
        outState.putParcelable("account", account);
    }

    /**
     * With a stored account that has a phone, and finishRequested false, type 1 shows the networks
     * fragment and any other type loads profile info behind a progress fragment. In every other
     * case the phone fragment is shown.
     */
    private void showInitialScreen(int type) {
        // Marks the visible flow, which changes how logIn, onLoginError and
        // proceedAfterAccountUpdate finish.
        viewsInitialized = true;
        startTime = System.currentTimeMillis();


        setContentView(R.layout.activity_login2);

        container = (FrameLayout) findViewById(R.id.container);
        langButton = (Button) findViewById(R.id.btnLang);

        updateLanguageButton();

        final SessionPrefs sPrefs = new SessionPrefs();
        // Saved session prefs take priority. When loadFromPrefs returns true the saved phone is
        // logged in automatically and none of the fragments below is added.
        if (sPrefs.loadFromPrefs(this)) {
            autoLogin(sPrefs);
        } else {
            Fragment f;
            String tag;
            if (account != null && account.getPhone() != null && !finishRequested) {
                if (type == 1) {
                    ((LinearLayout.LayoutParams) container.getLayoutParams()).weight = 3;
                    container.requestLayout();

                    f = new NetworksFragment();
                    tag = "";
                } else {
                    f = ProgressFragment.newInstance(R.string.getting_account_info);
                    // This tag is how removeProgressFragment and onBackPressed find the fragment.
                    tag = "progress_fragment";
                    loadAccountInfo(account.getPhone());
                }
            } else {
                FlurryAgent.logEvent("First launch app");

                f = new PhoneFragment();
                // The reveal animation, onAccountReady and the retry dialog all find this fragment
                // by its tag.
                tag = "phone_fragment";
            }

            // commitAllowingStateLoss lets the commit run even after state has been saved; a plain
            // commit would throw IllegalStateException there, and this method can run from an
            // async account callback.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, f, tag)
                    .commitAllowingStateLoss();

            // Cleared here, so the override applies to one showInitialScreen call only.
            finishRequested = false;
        }
    }

    /**
     * Starts logIn with the saved phone and shows a progress fragment while the reply is pending.
     * Clearing the prefs afterwards makes the automatic login happen only once. The first-launch
     * flag is also turned off.
     */
    private void autoLogin(SessionPrefs sPrefs) {
        logIn(sPrefs.getPhone());
        Fragment f = ProgressFragment.newInstance(R.string.getting_account_info);
        getFragmentManager().beginTransaction()
                .add(R.id.container, f)
                .commitAllowingStateLoss();

        sPrefs.clear(getApplicationContext());
        AppPrefs.setFirstFlipsiLaunch(getApplicationContext(), false);
    }

    /**
     * The label is the first languageVal entry that matches the default locale's language,
     * ignoring case, or "en" if none does, shown in upper case. Example: language "de" with "de"
     * in the array gives "DE"; a language missing from the array gives "EN".
     */
    private void updateLanguageButton() {
        String[] langVal = getResources().getStringArray(R.array.languageVal);

        String currentLanguage = Locale.getDefault().getLanguage();
        String txtLang = "en";
        for (String lang : langVal) {
            if (lang.equalsIgnoreCase(currentLanguage)) {
                txtLang = lang;
                break;
            }
        }

        langButton.setText(txtLang.toUpperCase());
    }

    /**
     * Takes a View so it can serve as a click handler. It opens the language fragment only if none
     * is showing, and adds it to the back stack so Back returns to the earlier fragment.
     */
    public void selectLang(View v) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("lang_fragment");
        if (fragment == null) {
            hideKeyboard();
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out, R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out)
                    .replace(R.id.container, new LanguageFragment(), "lang_fragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Hides the soft keyboard only when some view has focus, because the window token comes from
     * that view.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The Handler is bound to the looper of the calling thread, so the reveal runs on that thread
     * after delay milliseconds.
     */
    private void scheduleAnimation(long delay) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                animatePhoneFragmentIn();
            }
        }, delay);
    }

    /**
     * Animates the container weight from 0 to 3 over 500 ms. Past 250 ms of play time it shows the
     * phone fragment's container and the language button, once only. When the animation ends it
     * prepares autofill, detaches the listeners and sets logoAnimationDone.
     */
    private void animatePhoneFragmentIn() {
        final ValueAnimator scale = ObjectAnimator.ofFloat(new float[] {0, 3});
        scale.setDuration(500);

        scale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            boolean phoneShown;

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (valueAnimator == null || container == null) {
                    return;
                }

                // The animated value is the layout weight itself, in the range 0 to 3, not a 0–1
                // fraction.
                float fraction = (Float) valueAnimator.getAnimatedValue();
                ((LinearLayout.LayoutParams) container.getLayoutParams()).weight = fraction;
                container.requestLayout();

                // phoneShown lets this block run only once, even though update calls keep arriving
                // for the rest of the animation.
                if (!phoneShown && valueAnimator.getCurrentPlayTime() > 250) {
                    PhoneFragment f = (PhoneFragment) getFragmentManager().findFragmentByTag("phone_fragment");
                    if (f != null) {
                        f.showContainer();
                    }

                    showLanguageButton();
                    phoneShown = true;
                }
            }
        });

        scale.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                PhoneFragment f = (PhoneFragment) getFragmentManager().findFragmentByTag("phone_fragment");
                if (f != null) {
                    f.prepareAutoFill();
                }


                // Removing the listeners drops the animator's references to these anonymous
                // classes, which hold the activity.
                scale.removeAllUpdateListeners();
                scale.removeAllListeners();
                logoAnimationDone = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        scale.start();
    }

    private void showLanguageButton() {
        // Setting alpha to 0 before making the button visible stops it from flashing at full
        // opacity before the 500 ms fade starts.
        langButton.setAlpha(0);
        langButton.setVisibility(View.VISIBLE);

        ObjectAnimator flipAnim = ObjectAnimator.ofFloat(langButton, "alpha", new float[] {0f, 1f});
        flipAnim.setDuration(500);
        flipAnim.start();
    }

    /**
     * Keeps at least 1000 ms between showInitialScreen and the reveal. Example: ready 400 ms after
     * startTime gives a delay of −600, so the reveal is scheduled 600 ms later; ready after 1300
     * ms gives a delay of 300, which is ≥ 0, so it animates at once.
     */
    @Override
    public void onAccountReady() {
        if (!logoAnimationDone) {
            long currentTime = System.currentTimeMillis();
            long elapsedMills = currentTime - startTime;

            long delay = elapsedMills - 1000l;
            if (delay >= 0) {
                animatePhoneFragmentIn();
            } else {
                scheduleAnimation(-delay);
            }
        } else {
            PhoneFragment f = (PhoneFragment) getFragmentManager().findFragmentByTag("phone_fragment");
            if (f != null) {
                f.showContainer();
            }
        }
    }

    /**
     * Fetches the page request with id 2 and caches it under "policy" for 86 400 000 ms (24
     * hours). The text, or an error message, is shown in a PrivacyFragment. Both the success and
     * the failure path stop the repository afterwards if it is running.
     */
    @Override
    public void onDownloadRequested() {
        requestCancelled = false;

        Map<String, String> params = new HashMap<>();
        params.put("screen", "LoginActivity");
        FlurryAgent.logEvent("Show Privacy Policy", params);

        final ContentRepository repository = ContentRepository.getInstance(getApplicationContext());
        // The repository is started on demand, because this screen may be the first to use it.
        if (!repository.isStarted()) {
            repository.start(getApplicationContext());
        }

        long lifeTime = 86400000L;
        repository.execute(new PageSpiceRequest(2, null), "policy", lifeTime, new RequestListener<StringResponse>() {

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (!requestCancelled) {
                    showErrorFragment(getString(R.string.error_no_connect_server));
                }
                if (repository.isStarted()) {
                    repository.shouldStop();
                }
            }

            @Override
            public void onRequestSuccess(StringResponse content) {
                if (!requestCancelled) {
                    // A null response shows the generic connection error instead of page text.
                    if (content != null) {
                        showErrorFragment(content.getResponse());
                    } else {
                        showErrorFragment(getString(R.string.connection_error));
                    }
                }
                if (repository.isStarted()) {
                    repository.shouldStop();
                }
            }

        });
    }

    /**
     * Authenticates the phone. On code 0 it builds a network-0 account, stores it, registers it
     * with FlipsApi and the socket manager, and continues in proceedAfterAccountUpdate. On code 8
     * it deletes the local account, then starts registration if the screen is visible; otherwise
     * it resets to the login screen and shows an alert. Any other code goes to onLoginError. The
     * call does nothing while isActive is false.
     */
    @Override
    public void logIn(final String phone) {
        LogUtils.log("Login2Activity logIn phone=" + phone);

        if (isActive) {
            requestCancelled = false;
            // Keeps the phone in the field for later steps and for onSaveInstanceState.
            this.phone = phone;

            FlipsApi.getInstance(getApplicationContext()).authenticate(phone, new FlipsApi.ResponseCallback() {
                /**
                 * @param result - { ‘code’: int
                 *                   ‘uid’:  uid
                 *                   ‘sessid’: string ,
                 *                   ‘sess_expired_at’- int }
                 */
                @Override
                public void onResponse(String result) {
                    if (!requestCancelled) {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(result).getAsJsonObject();
                        int code = json.get("code").getAsInt();
                        LogUtils.log("Login2Activity logIn onResult code=" + code);
                        if (code == 0) {
                            Account account = new Account();
                            account.setUid(json.get("uid").getAsString());
                            account.setEnabled(true);
                            account.setNetworkId(0);
                            // The account id joins network id and uid. Example: network 0 and uid
                            // "abc" give "0_abc".
                            account.setAccId(account.getNetworkId() + "_" + account.getUid());
                            account.setPhone(phone);
                            account.setSession_handle(json.get("sessid").getAsString());
                            // The value is scaled by 1000 before it is stored. Example: a reply
                            // value of 1500 is stored as 1500000.
                            account.setExpires_in(json.get("sess_expired_at").getAsLong() * 1000);

                            accountStore.updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
                                @Override
                                public void onAccountUpdated(Account account) {
                                    // The stored entity returned by the callback replaces the
                                    // field, so later steps use exactly what was saved.
                                    Login2Activity.this.account = account;

                                    FlipsApi.getInstance(getApplicationContext()).setAccount(account);
                                    FlipsiWebSManager.getInstance(getApplicationContext()).addAccount(account);

                                    proceedAfterAccountUpdate();
                                }
                            });
                        } else if (code == 8) {
                            deleteAccount();
                            if (viewsInitialized) {
                                startRegistration(phone);
                            } else {
                                finishLoginFlow();
                                showAlert(getString(R.string.account_not_exist));
                            }
                        } else {
                            onLoginError(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Tracks "Start_Auth" with the value FIREBASE, then opens the FirebaseUI phone sign-in.
     */
    @Override
    public void onDigitsRequested() {
        mixpanel.track("Start_Auth", buildValueJson("FIREBASE"));
        startFirebaseAuth();
    }

    /**
     * Wraps the value as {"value": value} for Mixpanel properties. If put throws, the exception is
     * only printed and the object is returned without the key.
     */
    private JSONObject buildValueJson(String value) {
        JSONObject j = new JSONObject();
        try {
            j.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    private void startFirebaseAuth() {
        LogUtils.log("Login2ActivitystartFirebase");

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Signs out first, so the FirebaseUI flow starts without an existing user and the token
        // read in onActivityResult belongs to the new sign-in.
        firebaseAuth.signOut();

        // Offers only the phone provider. The result comes back in onActivityResult under
        // RC_SIGN_IN.
        startActivityForResult(
                AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(Arrays.asList(new AuthUI.IdpConfig.Builder("phone").build()))
                        .setTosUrl("https://app.example/")
                        .setTheme(R.style.FirebaseAuthTheme)
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Starts registration: register, then store regtoken and start time, then
     * completeRegistration, which verifies the Firebase token and then calls logIn. The phone is
     * saved in AppPrefs because the later steps read it from there, not from the field.
     */
    public void startRegistration(final String phone) {
        if (isActive) {
            requestCancelled = false;
            Map<String, String> params = new HashMap<>();
            params.put("store", String.valueOf(NetworkIds.store));
            FlurryAgent.logEvent("Start Registration", params);

            this.phone = phone;
            AppPrefs.setRegPhone(phone, getApplicationContext());

            FlipsApi.getInstance(getApplicationContext()).register(phone, new FlipsApi.ResponseCallback() {
                @Override
                public void onResponse(String result) {

                    if (!requestCancelled) {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(result).getAsJsonObject();
                        int code = json.get("code").getAsInt();

                        if (code == 0) {
                            // The regtoken is kept both in the field and in AppPrefs. sendCode and
                            // onEmailEntered read it back from AppPrefs.
                            regToken = json.get("regtoken").getAsString();
                            AppPrefs.setRegToken(regToken, getApplicationContext());
                            AppPrefs.markRegStartTime(getApplicationContext());

                            LogUtils.log("LoginActivity SEND_SMS");

                            completeRegistration();
                        } else {
                            onLoginError(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the phone from AppPrefs and needs the Firebase token stored by onActivityResult.
     * Without that token it shows an alert and clears the back stack to the base fragment.
     */
    private void completeRegistration() {
        requestCancelled = false;

        phone = AppPrefs.getRegPhone(getApplicationContext());

        String firebaseToken = AppPrefs.getFirebaseToken();
        if (firebaseToken != null) {
            FlipsApi.getInstance(getApplicationContext()).verifyFirebase(phone, regToken, firebaseToken, new FlipsApi.ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    if (!requestCancelled) {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(result).getAsJsonObject();
                        int code = json.get("code").getAsInt();
                        if (code == 0) {
                            LogUtils.log("LoginActivity onResult SUCCESS_REGISTER");

                            // After verification, the normal login path creates and stores the
                            // account.
                            logIn(phone);
                        } else {
                            onLoginError(result);
                        }
                    }
                }
            });
        } else {
            showAlert(getString(R.string.error_login));
            handleBackNavigation(1, null);
        }
    }

    /**
     * Removes any progress fragment, then slides in a VerifyFragment with the email and flag,
     * added to the back stack so Back returns.
     */
    private void showVerifyFragment(int type, String email, boolean isEmailEntered) {
        if (isActive) {
            removeProgressFragment();

            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                    .replace(R.id.container, VerifyFragment.newInstance(1, email, isEmailEntered))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Shows the given text in a PrivacyFragment that slides up from the bottom.
     * onDownloadRequested uses it both for the fetched policy text and for error messages. It is
     * skipped when the activity is inactive or the request was cancelled.
     */
    private void showErrorFragment(String error) {
        if (isActive && !requestCancelled) {
            removeProgressFragment();

            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.slide_bottom_to_up_in, R.animator.slide_up_to_bottom_out, R.animator.fade_in, R.animator.slide_up_to_bottom_out)
                    .replace(R.id.container, PrivacyFragment.newInstance(error))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Removes the tagged progress fragment, then pops one back-stack entry. The
     * IllegalStateException that popBackStack throws after state has been saved is ignored.
     */
    private void removeProgressFragment() {
        FragmentManager fm = getFragmentManager();
        ProgressFragment progress = (ProgressFragment) fm.findFragmentByTag("progress_fragment");
        if (progress != null) {
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.slide_bottom_to_up_in, R.animator.slide_up_to_bottom_out, R.animator.fade_in, R.animator.slide_up_to_bottom_out)
                    .remove(progress)
                    .commitAllowingStateLoss();

            try {
                fm.popBackStack();
            } catch (IllegalStateException ignore) {
            }
        }
    }

    @Override
    public void onLanguageChanged(String currentLang) {
        // The language fragment passes the chosen code, and it is shown in upper case like
        // updateLanguageButton's label.
        langButton.setText(currentLang.toUpperCase());
    }

    @Override
    public void onResendRequested() {
        // A resend repeats logIn with the registration phone stored in AppPrefs.
        phone = AppPrefs.getRegPhone(getApplicationContext());
        logIn(phone);
    }

    /**
     * Verifies the SMS code using the phone and regToken from AppPrefs; on success it calls logIn.
     * If either value is missing it shows an alert, clears the back stack and reports the error to
     * Flurry.
     */
    @Override
    public void sendCode(String code) {
        LogUtils.log("LoginActivity sendCode " + phone);

        phone = AppPrefs.getRegPhone(getApplicationContext());
        regToken = AppPrefs.getRegToken(getApplicationContext());

        if (phone != null && regToken != null) {
            requestCancelled = false;
            FlipsApi.getInstance(getApplicationContext()).verifyCode(phone, code, regToken, new FlipsApi.ResponseCallback() {
                @Override
                public void onResponse(String result) {

                    if (!requestCancelled) {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(result).getAsJsonObject();
                        int code = json.get("code").getAsInt();

                        if (code == 0) {
                            LogUtils.log("LoginActivity onResult SUCCESS_REGISTER");

                            logIn(phone);
                        } else {
                            onLoginError(result);
                        }
                    }
                }
            });
        } else {
            showAlert(getString(R.string.error_registration));
            handleBackNavigation(1, null);
            FlurryAgent.onError("NULL_param_error", "LoginActivity sendCode. Param phone = " + phone + " regToken = " + regToken, new IllegalArgumentException());
        }
    }

    /**
     * Gives the API the current account, then fetches the profile. Nickname, email, avatar_url and
     * vip are copied into the account when present, and the account is stored. Then
     * NetworksFragment is shown if a name or image exists, otherwise LoginAccountFragment so the
     * user can fill in the profile.
     */
    private void loadAccountInfo(String phone) {
        requestCancelled = false;

        this.phone = phone;

        FlipsApi api = FlipsApi.getInstance(getApplicationContext());
        api.setAccount(account);
        api.getProfile(new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String result) {
                if (!requestCancelled) {
                    LogUtils.log("LoginActivity loadAccount " + result);

                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(result).getAsJsonObject();
                       int code = json.get("code").getAsInt();
                       if (code == 0) {
                           JsonObject profile = json.getAsJsonObject("profile");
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
                               // Only 1 counts as VIP. Example: 1 gives true; 0 or 2 gives false.
                               int vip = profile.get("vip").getAsInt();
                               account.setVip(vip == 1);
                           }

                           accountStore.updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
                               @Override
                               public void onAccountUpdated(Account entity) {
                                   account = entity;

                                   if (account != null && (account.getFirst_name() != null || account.getImage() != null)) {
                                       //login success
                                       showNewUserFragment();
                                   } else {
                                       showProfileFragment();
                                   }
                               }
                           });

                       } else {
                           onLoginError(result);
                       }
                }
            }
        });
    }

    /**
     * An enter animation of 0 means the fragment appears without one. The replace is not added to
     * the back stack, so Back cannot return to the previous fragment.
     */
    private void showProfileFragment() {
        if (isActive) {
            removeProgressFragment();
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(0, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                    .replace(R.id.container, new LoginAccountFragment())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * If nickname, email and imgPath are all null, saveProfile is skipped: the avatar is uploaded
     * if given, otherwise the profile is reloaded. Otherwise nickname and email are saved first
     * and the same avatar-or-reload step follows on code 0. Every successful path ends in
     * loadAccountInfo, which chooses the next screen.
     */
    @Override
    public void createAccount(final String nickname, final String email, final String imgPath, final File avatar) {
        if (nickname == null && email == null && imgPath == null) {
            if (avatar != null) {
                uploadAvatar(avatar);
            } else {
                loadAccountInfo(account.getPhone());
            }
        } else {
            requestCancelled = false;
            FlipsApi api = FlipsApi.getInstance(getApplicationContext());
            // TreeMap orders the parameters by key, so email comes before nickname.
            Map<String, String> params = new TreeMap<>();
            params.put("nickname", nickname);
            params.put("email", email);
            api.saveProfile(params, new FlipsApi.ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    if (!requestCancelled) {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(result).getAsJsonObject();
                        int code = json.get("code").getAsInt();
                        if (code == 0) {
                            FlurryAgent.logEvent("Registration SUCCESS");

                            if (avatar != null) {
                                uploadAvatar(avatar);
                            } else {
                                loadAccountInfo(account.getPhone());
                            }
                        } else {
                            onLoginError(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Uploads the avatar and then reloads the profile, so the new avatar_url ends up in the stored
     * account.
     */
    private void uploadAvatar(File avatar) {
        requestCancelled = false;
        FlipsApi api = FlipsApi.getInstance(getApplicationContext());
        api.uploadAvatar(avatar, new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String result) {
                if (!requestCancelled) {
                    LogUtils.log("LoginActivity uploadAvatar " + result);

                    JsonParser parser = new JsonParser();
                    JsonObject json = parser.parse(result).getAsJsonObject();
                    int code = json.get("code").getAsInt();
                    if (code == 0) {
                        loadAccountInfo(account.getPhone());
                    } else {
                        onLoginError(result);
                    }
                }
            }
        });
    }


    /**
     * The visible flow goes on to load the profile. A login without the screen finishes once the
     * account is stored.
     */
    private void proceedAfterAccountUpdate() {
        if (viewsInitialized) {
            loadAccountInfo(account.getPhone());
        } else {
            finish();
        }
    }

    /**
     * On success it tracks the result, takes the phone from the response, bumps a counter,
     * refreshes the ID token, stores it, shows a tagged progress fragment and calls logIn. A
     * code-8 reply there leads to registration, which needs this token. On failure it shows a
     * toast and tracks FAIL, plus CANCEL when there is no response, NO_NETWORK for error code 10,
     * or the numeric code otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log("Login2Activity onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        if (requestCode == RC_SIGN_IN) {
            IdpResponse response = IdpResponse.fromResultIntent(data);
            if (resultCode == Activity.RESULT_OK) {
                mixpanel.track("Firebase_Result", buildValueJson("SUCCESS"));

                // Successfully signed in
                phone = response.getPhoneNumber();

                FlipsApi.getInstance(getApplicationContext()).increaseFirebaseCounter(phone);

                FirebaseAuth auth = FirebaseAuth.getInstance();
                FirebaseUser firebaseUser = auth.getCurrentUser();
                LogUtils.log("Login2Activity onActivityResult FirebaseUser phone=" + firebaseUser.getPhoneNumber());
                // Passing the activity scopes the listener to it, so Play services removes the
                // listener when the activity stops.
                firebaseUser.getIdToken(true).addOnCompleteListener(this, new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (!task.isSuccessful()) {
                            showToast(getString(R.string.error_login));
                            return;
                        }
                        // The token is stored before logIn, because completeRegistration reads it
                        // back from AppPrefs.
                        String firebaseToken = task.getResult().getToken();

                        LogUtils.log("Login2Activity onActivityResult onComplete token received");

                        AppPrefs.setFirebaseToken(firebaseToken);

                        getFragmentManager().beginTransaction()
                                .setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                                .replace(R.id.container, ProgressFragment.newInstance(R.string.entry_to_flips), "progress_fragment")
                                .addToBackStack(null)
                                .commitAllowingStateLoss();

                        logIn(phone);
                    }
                });
            } else {
                // Sign in failed
                Toast.makeText(getApplicationContext(), getString(R.string.error_login), Toast.LENGTH_LONG).show();

                mixpanel.track("Firebase_Result", buildValueJson("FAIL"));

                if (response == null) {
                    mixpanel.track("Firebase_Error", buildValueJson("CANCEL"));
                } else {
                    if (response.getErrorCode() == 10) {
                        mixpanel.track("Firebase_Error", buildValueJson("NO_NETWORK"));
                    } else {
                        int errorCode = response.getErrorCode();
                        mixpanel.track("Firebase_Error", buildValueJson(String.valueOf(errorCode)));

                        if (errorCode == 20) {
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSkip() {
        // Only while active: opens the main activity, makes sure the socket service runs, and
        // finishes this screen.
        if (isActive) {
            showMainActivity();
            startSocketService();

            finish();
        }
    }

    /**
     * Runs once the profile has a name or image. It removes the progress fragment, shows the
     * networks fragment without a back-stack entry, and starts the socket service.
     */
    protected void showNewUserFragment() {
        if (isActive) {
            removeProgressFragment();
            FragmentManager fm = getFragmentManager();
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.slide_right_to_left_in, R.animator.slide_right_to_left_out, R.animator.slide_left_to_right_in, R.animator.slide_left_to_right_out)
                    .replace(R.id.container, new NetworksFragment())
                    .commitAllowingStateLoss();

            startSocketService();
        }
    }

    /**
     * Forwards the notification extras (notifWhithId with notifIsGroupChat and notifNetId, which
     * default to false and −1), or failing those a "user" parcelable. "body" is forwarded in
     * either case. VIP loading starts before the main activity is launched.
     */
    protected void showMainActivity() {
        Intent widgetIntent = new Intent(this, MainActivity.class);
        if (getIntent().hasExtra("notifWhithId")) {
            String whithId = getIntent().getStringExtra("notifWhithId");
            LogUtils.log("LoginActivity showMainActivity whithId " + whithId);

            int netId = getIntent().getIntExtra("notifNetId", -1);
            boolean isGroupChat = getIntent().getBooleanExtra("notifIsGroupChat", false);
            widgetIntent.putExtra("notifWhithId", whithId);
            widgetIntent.putExtra("notifIsGroupChat", isGroupChat);
            widgetIntent.putExtra("notifNetId", netId);
        } else if (getIntent().hasExtra("user")) {
            widgetIntent.putExtra("user", (Parcelable) getIntent().getParcelableExtra("user"));
        }
        if (getIntent().hasExtra("body")) {
            widgetIntent.putExtra("body", getIntent().getStringExtra("body"));
        }

        // request VIPs
        loadVips();

        FlurryAgent.logEvent("AutoLogin");

        startActivity(widgetIntent);
    }

    protected void startSocketService() {
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getApplicationContext());
        // Starts the service only when it is not already running, so repeated calls do not start
        // it twice.
        if (!manager.isServiceRunning()) {
            manager.startService();

            LogUtils.log("LoginActivity startWebSService1");
        } else {
            LogUtils.log("LoginActivity startWebSService2");
        }
    }

    /**
     * Requests VIPs for network 0 and parses the reply on a new thread. Each entry's "id" becomes
     * Vip(id, 0), and the list is saved in a SparseArray under key 0. A non-zero code is ignored.
     */
    private void loadVips() {
        FlipsApi api = FlipsApi.getInstance(getApplicationContext());
        api.getVips(0, new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(final String result) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(result).getAsJsonObject();
                        int code = json.get("code").getAsInt();
                        if (code == 0) {
                            JsonArray array = json.getAsJsonArray("vips");
                            ArrayList<Vip> aVips = new ArrayList<>();
                            for (JsonElement vipElem : array) {
                                JsonObject vipObj = vipElem.getAsJsonObject();
                                String vip = vipObj.get("id").getAsString();
                                aVips.add(new Vip(vip, 0));
                            }  SparseArray<ArrayList<Vip>> vipsSparse = new SparseArray<>();
                            vipsSparse.append(0, aVips);

                            FlipsiWebSManager.getInstance(getApplicationContext()).saveVips(vipsSparse);
                        }
                    }
                })).start();
            }
        });
    }

    /**
     * Only page 1 is handled. Any other value does nothing, and nothing happens while the activity
     * is inactive.
     */
    private void handleBackNavigation(int toPage, Bundle args) {
        if (!isActive) {
            return;
        }

        switch (toPage) {
            case 1:
                try {
                    // Pops the entry with id 0 and everything above it, taking the container back
                    // to its base fragment. The exception thrown once state is saved is ignored.
                    getFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (java.lang.IllegalStateException ignore) {
                }
                break;
        }
    }

    /**
     * Maps a server error code to UI. 2 shows the update dialog. 4 and 5 delete the account and
     * show a block alert. 6 and 10 offer a retry dialog. 9 shows the verify fragment again. 429
     * puts "left_min" into its message. Most codes clear the back stack. Example:
     * {"code":91,"userErrorCode":7} shows connection_error followed by "(7)". Every code is
     * reported to Flurry at the end.
     */
    public void onLoginError(String result) {
        LogUtils.log("LoginActivity onError " + result);

        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(result).getAsJsonObject();

        int error = json.get("code").getAsInt();
        switch (error) {
            case 2:
                finishLoginFlow();

                showUpdateDialog();
                break;
            case 4:
                deleteAccount();
                finishLoginFlow();
                showAlert(getString(R.string.account_is_blocked));
                handleBackNavigation(1, null);
                break;
            case 5:
                deleteAccount();
                finishLoginFlow();
                showAlert(getString(R.string.device_is_blocked));
                handleBackNavigation(1, null);
                break;
            case 6:
                showLoginRetryDialog(R.string.device_already_register_and_verify);
                handleBackNavigation(1, null);
                break;
            case 10:
                showLoginRetryDialog(R.string.account_already_verify);
                handleBackNavigation(1, null);
                break;
            case 12:
                handleBackNavigation(1, null);
                showAlert(getString(R.string.error_send_sms_try_later));
                break;
            case 17:
                showAlert(getString(R.string.invalid_phone));
                handleBackNavigation(1, null);
                break;
            case 9:
                showAlert(getString(R.string.incorrect_verify_code));
                showVerifyFragment(1, null, false);
                break;
            case 90:
                showAlert(getString(R.string.no_gcm_reg_id));
                handleBackNavigation(1, null);
                break;
            case 403:
                finishLoginFlow();
                showAlert(getString(R.string.forbidden));
                handleBackNavigation(1, null);
                break;
            case 19:
                showAlert(getString(R.string.incorrect_name));
                handleBackNavigation(1, null);
                break;
            case 23:
                showAlert(getString(R.string.this_email_is_busy));
                handleBackNavigation(1, null);
                break;
            case 429:
                showAlert(getString(R.string.access_forbidden_timeout, json.get("left_min").getAsInt()));
                handleBackNavigation(1, null);
                break;
            case 91:
                int errorCode = 0;
                if (json.has("userErrorCode")) {
                    errorCode =  json.get("userErrorCode").getAsInt();
                }
                // userErrorCode is optional and defaults to 0, giving "(0)" when it is absent.
                String msg = getString(R.string.connection_error) + "(" + errorCode + ")";
                // On the visible screen this shows an alert and goes back; a login without the
                // screen shows a toast and finishes.
                if (viewsInitialized) {
                    showAlert(msg);
                    handleBackNavigation(1, null);
                } else {
                    showToast(msg);
                    finish();
                }
                break;
            default:
                showToast(getString(R.string.error_code) + " " + error);
                if (viewsInitialized) {
                    handleBackNavigation(1, null);
                } else {
                    finish();
                }
                break;
        }

        FlurryAgent.onError("LoginActivity onError", "LoginActivity onError code = " + error, new IllegalArgumentException());
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the alert only while the activity is active. The OK button has no listener, so it just
     * closes the dialog.
     */
    protected void showAlert(String msg) {
        if (isActive) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.btn_ok), null);
            builder.setCancelable(true);

            builder.show();
        }
    }

    /**
     * The positive button retries by calling logIn on the tagged phone fragment, if it exists.
     * Cancel just closes the dialog.
     */
    protected void showLoginRetryDialog(int errorMsgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMsgId);
        builder.setPositiveButton(getString(R.string.btn_login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PhoneFragment f = (PhoneFragment) getFragmentManager().findFragmentByTag("phone_fragment");
                if (f != null) {
                    f.logIn();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);
        builder.setCancelable(true);

        builder.show();
    }

    private void showUpdateDialog() {
        if (isActive) {
            final YesNoDialog dialog = new YesNoDialog(this);
            dialog.setMessage(getString(R.string.need_update_message));
            dialog.setOkButton(getString(R.string.update), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tries the market URI first and falls back to the second URI when no activity
                    // can handle the first.
                    String packageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("APP_UPDATE_URL" + packageName)));
                    }
                }
            });

            dialog.show();
        }
    }

    /**
     * Only for a login without the screen: sets finishRequested, sends a local "finish" broadcast,
     * then builds the visible screen, which shows the phone fragment because the flag is set. On
     * the visible flow it does nothing.
     */
    private void finishLoginFlow() {
        if (!viewsInitialized) {
            finishRequested = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish"));

            showInitialScreen(0);
        }
    }

    private void deleteAccount() {
        AccountStorage.deleteAccount(account, getApplicationContext());
    }

    /**
     * Registers the email using the phone and regToken from AppPrefs. Code 66 opens the verify
     * fragment with the returned email; 65 opens it with the flag set and warns that the email is
     * taken; 6 alerts and goes back; any other code shows a toast and goes back.
     */
    @Override
    public void onEmailEntered(String email) {
        phone = AppPrefs.getRegPhone(getApplicationContext());
        regToken = AppPrefs.getRegToken(getApplicationContext());

        if (phone != null && regToken != null) {
            requestCancelled = false;

            FlipsApi api = FlipsApi.getInstance(getApplicationContext());
            api.registerEmail(phone, email, regToken, new FlipsApi.ResponseCallback() {
                @Override
                public void onResponse(String result) {

                    if (!requestCancelled) {
                        JsonParser parser = new JsonParser();
                        JsonObject json = parser.parse(result).getAsJsonObject();
                        int code = json.get("code").getAsInt();
                        switch (code) {
                            case 66:
                                // Reads the email from the reply and shadows the parameter, so the
                                // verify screen gets the server's value.
                                String email = json.get("email").getAsString();
                                showVerifyFragment(0, email, false);
                                break;
                            case 65:
                                showVerifyFragment(0, null, true);
                                showAlert(getString(R.string.this_email_is_busy));
                                break;
                            case 6:
                                showAlert(getString(R.string.incorrect_email));
                                handleBackNavigation(1, null);
                                break;
                            default:
                                showToast(getString(R.string.error_code) + " " + code);
                                handleBackNavigation(1, null);
                                break;
                        }
                    }
                }
            });
        } else {
            showAlert(getString(R.string.error_registration));
            handleBackNavigation(1, null);
            FlurryAgent.onError("NULL_param_error", "LoginActivity verifyByEmail. Param phone = " + phone + " regToken = " + regToken, new IllegalArgumentException());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry session follows onStart and onStop.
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
        // From here on, pending callbacks that check isActive skip their UI work.
        isActive = false;
        RefWatcher watcher = FlipsApp.getRefWatcher(this);
        if (watcher != null) {
            // Leak watching is set up only when the application supplies a watcher.
            watcher.watch(this);
        }
    }

    /**
     * Gets the current location off the main thread and passes it to Flurry as floats. A null
     * location is ignored.
     */
    private void updateLocation() {
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return fetchLocation((Void[]) params);
            }

            protected Void fetchLocation(Void... params) {
                Location location = AppUtils.getCurrentLocation(getApplicationContext());
                if (location != null) {
                    FlurryAgent.setLocation((float) location.getLatitude(), (float) location.getLongitude());
                }
                return null;
            }

        }.execute(new Void[0]);
    }

    /**
     * Pops one back-stack entry if there is any, otherwise uses the default Back behavior.
     * popBackStack runs asynchronously, so the progress fragment can still be found afterwards; if
     * it is, requestCancelled is set and pending replies are ignored.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            fm.popBackStack();
        } else {
            super.onBackPressed();
        }

        Fragment progress = fm.findFragmentByTag("progress_fragment");
        if (progress != null) {
            requestCancelled = true;
        }
    }

    /**
     * Used only on devices below API 14. It sets this layout and nothing else.
     */
    private void showAmazonErrorLayout() {
        setContentView(R.layout.amazon_error);

    }

}
