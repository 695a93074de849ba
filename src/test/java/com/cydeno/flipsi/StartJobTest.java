package com.cydeno.flipsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.EditText;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.NetworkLoginActivity;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.login2.Login2Activity;
import com.cydeno.flipsi.ui.login2.LoginAccountFragment;
import com.cydeno.flipsi.ui.login2.NetworksFragment;
import com.cydeno.flipsi.ui.screen.MessagesFragment;
import com.cydeno.stub.server.FlipsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The start job: sign-up, a returning user, and a mistyped phone number. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private FlipsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = FlipsServer.start();
        app = RuntimeEnvironment.getApplication();
        // Host glue: Robolectric keeps static fields from test to test; the app's singletons start anew.
        for (Class<?> type : new Class<?>[] {AccountStorage.class, FlipsApi.class, FlipsiWebSManager.class,
                ContentRepository.class, NetworkManager.class, ScreenManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Host glue: Robolectric hands bindService a null binder unless told which service answers.
        FlipsiWebSService service = Robolectric.buildService(FlipsiWebSService.class).create().get();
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
        final Login2Activity login = Robolectric.buildActivity(Login2Activity.class).setup().get();
        waitFor(() -> login.getFragmentManager().findFragmentByTag("phone_fragment") != null);

        // "SMS": the phone sign-in screen (the Firebase stand-in, found through the manifest)
        login.findViewById(R.id.btnDigits).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        ResolveInfo info = app.getPackageManager().resolveActivity(signIn.intent, 0);
        assertNotNull("sign-in screen declared in the manifest", info);
        Activity signInScreen = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), new Intent(signIn.intent)).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) signInScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("+1 415 555 0123");
        form.getChildAt(1).performClick();
        assertTrue(signInScreen.isFinishing());
        shadowOf(login).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(),
                shadowOf(signInScreen).getResultIntent());

        // registration, verification and login end on the profile form
        final LoginAccountFragment profile = waitForFragment(login, LoginAccountFragment.class);
        waitFor(() -> ((Button) profile.getView().findViewById(R.id.btnNext)).getText()
                .toString().equals(app.getString(R.string.btn_skip)));
        ((EditText) profile.getView().findViewById(R.id.etName)).setText("Nina Lane");
        profile.getView().findViewById(R.id.btnNext).performClick();

        // the networks list; the socket service is started
        NetworksFragment networks = waitForFragment(login, NetworksFragment.class);
        assertEquals("Nina Lane", AccountStorage.getInstance(app).getAccountByNetId(0).getFirst_name());
        assertEquals(FlipsiWebSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // picks VK (network 3): its login page signs Ivan in and redirects with his token
        networks.getView().findViewById(3).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult webLogin = shadowOf(login).getNextStartedActivityForResult();
        Activity loginPage = Robolectric.buildActivity(NetworkLoginActivity.class, new Intent(webLogin.intent)).setup().get();
        WebView web = (WebView) loginPage.findViewById(R.id.vkontakteview);
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://vk.networks.stub/blank#access_token=vk-ivan&expires_in=86400&user_id=300", null);
        shadowOf(login).receiveResult(webLogin.intent, shadowOf(loginPage).getResultCode(),
                shadowOf(loginPage).getResultIntent());
        waitFor(() -> AccountStorage.getInstance(app).getAccountByNetId(3) != null);
        assertEquals("Ivan", AccountStorage.getInstance(app).getAccountByNetId(3).getFirst_name());

        networks.getView().findViewById(R.id.btnNext).performClick();
        assertTrue(login.isFinishing());

        assertMainScreen(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void returningUserGoesStraightToMainScreen() throws Exception {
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

        login.findViewById(R.id.btnNext).performClick();
        assertEquals(app.getString(R.string.error_enter_phone), String.valueOf(phone.getError()));

        phone.setText("+1 12");
        login.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.invalid_phone), String.valueOf(phone.getError()));
        assertNull(login.getFragmentManager().findFragmentByTag("progress_fragment"));
    }

    private void assertMainScreen(Intent started) throws Exception {
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        final MainActivity main = controller.get();
        assertTrue(main.findViewById(R.id.drawer) instanceof DrawerLayout);
        assertNotNull(main.getDrawerFragment());
        MessagesFragment dialogs = waitForFragment(main, MessagesFragment.class);
        assertNotNull(dialogs.getView().findViewById(R.id.messagesList));
    }

    private static <T extends Fragment> T waitForFragment(final Activity activity, final Class<T> type) throws Exception {
        final Fragment[] found = new Fragment[1];
        waitFor(() -> {
            found[0] = activity.getFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(found[0]) && found[0].getView() != null;
        });
        return type.cast(found[0]);
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
