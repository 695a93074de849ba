/*
 * Drives whole start flows through Robolectric against a local FlipsServer and a NetworkServer
 * read from networks.json, which SystemWebViewEngine serves as its page. setUp resets each app
 * singleton's static instance field and binds one FlipsiWebSService object, so state in those
 * singletons does not carry over between tests and the test can read that same service later. The
 * tests share signUp and openMain. signUp walks the phone screen, the sign-in activity found
 * through the manifest and the profile form; openMain goes on to MainActivity. waitFor advances
 * the main looper and sleeps until a condition holds or 30 s of wall time pass.
 */
package com.cydeno.flipsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.NetworkLoginActivity;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.login2.Login2Activity;
import com.cydeno.flipsi.ui.login2.LoginAccountFragment;
import com.cydeno.flipsi.ui.login2.NetworksFragment;
import com.cydeno.flipsi.ui.login2.VerifyFragment;
import com.cydeno.flipsi.ui.screen.ChatFragment;
import com.cydeno.flipsi.ui.screen.FriendsFragment;
import com.cydeno.flipsi.ui.screen.MessagesFragment;
import com.cydeno.flipsi.ui.screen.VipsFragment;
import com.cydeno.flipsi.ui.screen.profile.MyProfileFragment;
import com.cydeno.flipsi.ui.screen.profile.ProfileFragment;
import com.cydeno.flipsi.ui.screen.profile.VipProfileFragment;
import com.cydeno.stub.networks.NetworkServer;
import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonParser;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The start job: sign-up (then the VIPs, a Flipsi contact who answers and stays a friend, the own
 * name on My profile, logging out of everything), a returning user, and a mistyped phone number.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private FlipsServer server;
    private NetworkServer networkServer;
    /**
     * The one service object whose binder answers every bind to FlipsiWebSService; openMain polls
     * its accounts.
     */
    private FlipsiWebSService service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = FlipsServer.start();
        app = RuntimeEnvironment.getApplication();
        // Host glue: Robolectric keeps static fields from test to test; the app's singletons start anew.
        for (Class<?> type : new Class<?>[] {AccountStorage.class, FlipsApi.class, FlipsiWebSManager.class,
                ContentRepository.class, NetworkManager.class, ScreenManager.class}) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws and every test fails in setUp; set(null, null) works only because the field
            // is static.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The path is relative to the working directory; the parsed object backs the network
        // logins and the message delivered later through networkServer.
        networkServer = new NetworkServer(new JsonParser().parse(new InputStreamReader(
                new FileInputStream("stubs/com/cydeno/stub/networks/networks.json"), "UTF-8")).getAsJsonObject());
        SystemWebViewEngine.setPage(networkServer);
        // Host glue: Robolectric hands bindService a null binder unless told which service answers.
        service = Robolectric.buildService(FlipsiWebSService.class).create().get();
        // Registered by component name rather than by intent, so any bindService naming
        // FlipsiWebSService gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FlipsiWebSService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Mixpanel, started with the activities, makes a failure on any later thread end the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        server.stop();
    }

    @Test
    public void newUserSignsUpWithPhoneAndReachesTheDialogs() throws Exception {
        Login2Activity login = signUp("+1 415 555 0123");
        NetworksFragment networks = waitForFragment(login, NetworksFragment.class);
        // kept as digits: the screens show it with a plus of their own
        assertEquals("14155550123", AccountStorage.getInstance(app).getAccountByNetId(0).getPhone());

        // picks VK (network 3): its login page signs Ivan in and redirects with his token
        networks.getView().findViewById(3).performClick();
        // Tapping the network row starts NetworkLoginActivity for a result; Robolectric only
        // records that start, so the test builds and drives that activity itself.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult webLogin = shadowOf(login).getNextStartedActivityForResult();
        Activity loginPage = Robolectric.buildActivity(NetworkLoginActivity.class, new Intent(webLogin.intent)).setup().get();
        WebView web = (WebView) loginPage.findViewById(R.id.vkontakteview);
        // Passing the redirect URL to onPageStarted hands the token to the login activity, which
        // then sets the result read below.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://vk.networks.stub/blank#access_token=vk-ivan&expires_in=86400&user_id=300", null);
        // Returned to Login2Activity by hand; the network 3 account is then stored asynchronously,
        // hence the wait after it.
        shadowOf(login).receiveResult(webLogin.intent, shadowOf(loginPage).getResultCode(),
                shadowOf(loginPage).getResultIntent());
        waitFor(() -> AccountStorage.getInstance(app).getAccountByNetId(3) != null);
        assertEquals("Ivan", AccountStorage.getInstance(app).getAccountByNetId(3).getFirst_name());

        networks.getView().findViewById(R.id.btnNext).performClick();
        // Checked right after the click, so the finish must happen within the click itself.
        assertTrue(login.isFinishing());

        assertMainScreen(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signedUpUserSeesTheVipsAndGetsAnAnswerFromAFlipsiContact() throws Exception {
        MainActivity main = openMain(signUp("+1 415 555 0124"));
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.VIPS, main.getFragmentManager());
        View vips = waitForFragment(main, VipsFragment.class).getView();
        // Rows load asynchronously, so the wait covers the fetch and requires both names.
        waitFor(() -> find(vips, "Ben Cole") != null && find(vips, "Anna Berg") != null);
        // a VIP tapped in the list opens in the VIP profile
        View vip = find(vips, "Anna Berg");
        while (!(vip.getParent() instanceof RecyclerView)) vip = (View) vip.getParent();
        // The loop above climbs from the matched TextView to the RecyclerView's direct child, the
        // row that takes the click.
        vip.performClick();
        waitForFragment(main, VipProfileFragment.class);

        // Ben, a Flipsi user among the contacts, is written to and answers
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.FRIENDS, main.getFragmentManager());
        View friends = waitForFragment(main, FriendsFragment.class).getView();
        waitFor(() -> find(friends, "Ben Cole") != null);
        View row = find(friends, "Ben Cole");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        waitForFragment(main, ProfileFragment.class);
        // The floating button shows only once the profile has loaded, so the click waits for it.
        waitFor(() -> main.findViewById(R.id.fab).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fab).performClick();
        waitForFragment(main, ChatFragment.class);
        ((EditText) main.findViewById(R.id.etMessageSend)).setText("Hello Ben");
        main.findViewById(R.id.ivSend).performClick();
        // The send counts as done when exactly one stored Message with this body has state 2.
        waitFor(() -> FlipsiWebSManager.getInstance(app).getDbHelper().getDao(Message.class)
                .queryBuilder().where().eq("body", "Hello Ben").and().eq("state", 2).countOf() == 1);
        // he answers once the chat has the history of the dialog the send started, and it shows there
        String dialogId = FlipsiWebSManager.getInstance(app).getDbHelper().getDao(Message.class)
                .queryBuilder().where().eq("body", "Hello Ben").queryForFirst().getDialogId();
        waitFor(() -> FlipsiWebSManager.getInstance(app).getDbHelper().getDao(MessageResult.class)
                .queryBuilder().where().eq("whith_id", dialogId).countOf() == 1);
        // Addressed to the uid stored for the net 0 account, so it arrives in this user's chat
        // with Ben.
        networkServer.deliverFrom(0, "101", AccountStorage.getInstance(app).getAccountByNetId(0).getUid(), "Hi Nina");
        View chat = waitForFragment(main, ChatFragment.class).getView();
        waitFor(() -> find(chat, "Hi Nina") != null);
        // The answer must also reach the dialog list, not only the open chat.
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.CHATS, main.getFragmentManager());
        View chats = waitForFragment(main, MessagesFragment.class).getView();
        waitFor(() -> find(chats, "Hi Nina") != null);

        // Ben, whose profile was opened, is still a friend; My profile, once loaded, shows the name given at sign-up
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.FRIENDS, main.getFragmentManager());
        View friendsAgain = waitForFragment(main, FriendsFragment.class).getView();
        waitFor(() -> find(friendsAgain, "Ben Cole") != null);
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.MY_PROFILE, main.getFragmentManager());
        View me = waitForFragment(main, MyProfileFragment.class).getView();
        // The number is shown with a plus, e.g. stored 14155550124 appears as +14155550124.
        waitFor(() -> find(me, "+14155550124") != null);
        assertNotNull(find(me, "Nina Lane"));
    }

    @Test
    public void afterLoggingOutOfEverythingTheLoginScreenStays() throws Exception {
        MainActivity main = openMain(signUp("+1 415 555 0125"));
        // The drawer handler is called directly with a logout item instead of opening the drawer;
        // the confirmation it shows is then accepted.
        main.onItemClick(new DrawerItem(DrawerItem.DrawerItemType.LOGOUT, R.string.btn_logout, 0), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);

        // a few seconds on, the login screen still asks for a phone and no account came back
        Login2Activity login = Robolectric.buildActivity(Login2Activity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // waitFor keeps the looper idling until 4 s of wall time pass, so work delayed after
        // logout has had its chance to run before the checks.
        long end = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertFalse(login.isFinishing());
        assertNotNull(login.getFragmentManager().findFragmentByTag("phone_fragment"));
        assertTrue(AccountStorage.getInstance(app).getAccounts(false).isEmpty());

        // a different number goes on to the verification code
        ((EditText) login.findViewById(R.id.etPhone)).setText("+1 415 555 0126");
        // The new number must pass validation and get a server answer before VerifyFragment
        // replaces the phone screen.
        login.findViewById(R.id.btnNext).performClick();
        waitFor(() -> login.getFragmentManager().findFragmentById(R.id.container) instanceof VerifyFragment);
    }

    /** Signs the phone up through the launcher as a new user named Nina Lane; ends on the networks list. */
    private Login2Activity signUp(String number) throws Exception {
        // Built without an intent, as the launcher opens it; the phone fragment is added later,
        // hence the wait.
        final Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        waitFor(() -> login.getFragmentManager().findFragmentByTag("phone_fragment") != null);

        // "SMS": the phone sign-in screen (the Firebase stand-in, found through the manifest)
        login.findViewById(R.id.btnDigits).performClick();
        // The sign-in activity is only recorded, so it is resolved through the manifest, built and
        // filled in here, and its result is returned by hand.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        ResolveInfo info = app.getPackageManager().resolveActivity(signIn.intent, 0);
        assertNotNull("sign-in screen declared in the manifest", info);
        Activity signInScreen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), new Intent(signIn.intent)).setup().get();
        // The form is found by position: first child of the content's first child is the phone
        // field, the second is the submit button; a change to that order breaks this.
        ViewGroup form = (ViewGroup) ((ViewGroup) signInScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(number);
        form.getChildAt(1).performClick();
        assertTrue(signInScreen.isFinishing());
        shadowOf(login).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(),
                shadowOf(signInScreen).getResultIntent());

        // registration, verification and login end on the profile form
        final LoginAccountFragment profile = waitForFragment(login, LoginAccountFragment.class);
        // The button switching to the skip label marks registration, verification and login as
        // done; only then is the name typed.
        waitFor(() -> ((Button) profile.getView().findViewById(R.id.btnNext)).getText()
                .toString().equals(app.getString(R.string.btn_skip)));
        ((EditText) profile.getView().findViewById(R.id.etName)).setText("Nina Lane");
        profile.getView().findViewById(R.id.btnNext).performClick();

        // the networks list; the socket service is started
        waitForFragment(login, NetworksFragment.class);
        assertEquals("Nina Lane", AccountStorage.getInstance(app).getAccountByNetId(0).getFirst_name());
        // getNextStartedService takes the oldest recorded start, so the socket service must be the
        // first service started since setUp.
        assertEquals(FlipsiWebSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        return login;
    }

    /** Goes on from the networks list to the main screen, once the service has signed Flipsi in. */
    private MainActivity openMain(Login2Activity login) throws Exception {
        waitForFragment(login, NetworksFragment.class).getView().findViewById(R.id.btnNext).performClick();
        // Only the intent Login2Activity started is recorded, so MainActivity is built from it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Cleared at once because MainActivity's startup installs a default handler that would end
        // the JVM on any background failure.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // One account in the bound service means it has signed Flipsi in, which the following
        // steps rely on.
        waitFor(() -> service.getAccounts().size() == 1);
        return main;
    }

    @Test
    public void returningUserGoesStraightToMainScreen() throws Exception {
        // A stored net 0 account plus a cleared first-launch flag make Login2Activity treat the
        // user as returning.
        Account account = new Account();
        account.setUid("1001");
        account.setNetworkId(0);
        account.setAccId("0_1001");
        account.setEnabled(true);
        account.setPhone("15550100100");
        account.setFirst_name("Flipsi Support");
        assertTrue(AccountStorage.saveAccount(account, app));
        AppPrefs.setFirstFlipsiLaunch(app, false);

        final Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        // The launcher finishes without adding the phone fragment and starts both the service and
        // MainActivity.
        waitFor(login::isFinishing);
        assertNull(login.getFragmentManager().findFragmentByTag("phone_fragment"));
        Intent started = shadowOf(login).getNextStartedActivity();
        assertEquals(FlipsiWebSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertMainScreen(started);
    }

    @Test
    public void invalidPhoneNumberShowsItsMessage() throws Exception {
        final Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        waitFor(() -> login.getFragmentManager().findFragmentByTag("phone_fragment") != null);
        EditText phone = (EditText) login.findViewById(R.id.etPhone);

        // An empty field fails at once; "+1 12" passes that check, and idle() lets the posted
        // validation set its error before it is read.
        login.findViewById(R.id.btnNext).performClick();
        assertEquals(app.getString(R.string.error_enter_phone), String.valueOf(phone.getError()));

        phone.setText("+1 12");
        login.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.invalid_phone), String.valueOf(phone.getError()));
        // No progress fragment means the invalid number never went to the server.
        assertNull(login.getFragmentManager().findFragmentByTag("progress_fragment"));
    }

    @Test
    public void aLoginScreenRecreatedOnRotationStillTakesThePhoneNumber() throws Exception {
        final ActivityController<Login2Activity> controller = Robolectric.buildActivity(Login2Activity.class).setup();
        waitFor(() -> controller.get().getFragmentManager().findFragmentByTag("phone_fragment") != null);
        // Destroys and rebuilds the activity as a configuration change does, so the field and
        // click handler are read from the new instance.
        controller.recreate();
        Login2Activity login = controller.get();
        EditText phone = (EditText) login.findViewById(R.id.etPhone);
        assertNotNull(phone);
        login.findViewById(R.id.btnNext).performClick();
        assertEquals(app.getString(R.string.error_enter_phone), String.valueOf(phone.getError()));
    }

    private void assertMainScreen(Intent started) throws Exception {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The started MainActivity must have the drawer layout, its drawer fragment and the dialog
        // list as its first screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        final MainActivity main = controller.get();
        assertTrue(main.findViewById(R.id.drawer) instanceof DrawerLayout);
        assertNotNull(main.getDrawerFragment());
        MessagesFragment dialogs = waitForFragment(main, MessagesFragment.class);
        assertNotNull(dialogs.getView().findViewById(R.id.messagesList));
    }

    /** The view under root, laid out on a 480x1600 screen, whose text holds text; or null. */
    private static View find(View root, String text) {
        // The tall 1600 px height lets a RecyclerView bind more rows than one screen holds, so
        // rows further down can be matched.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return search(root, text);
    }

    private static View search(View view, String text) {
        // Substring match, first in depth-first order: "Ben Cole" would also match "Ben Coleman".
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = search(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends Fragment> T waitForFragment(final Activity activity, final Class<T> type) throws Exception {
        // The one-element array carries the fragment out of the lambda; it holds the value from
        // the successful check.
        final Fragment[] found = new Fragment[1];
        waitFor(() -> {
            found[0] = activity.getFragmentManager().findFragmentById(R.id.container);
            // A view is also required, since callers use getView() at once.
            return type.isInstance(found[0]) && found[0].getView() != null;
        });
        return type.cast(found[0]);
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round idles 100 ms of looper time, tests the condition, then sleeps 20 ms so
        // background threads progress; the condition is always tested at least once, and an
        // exception from it propagates.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
