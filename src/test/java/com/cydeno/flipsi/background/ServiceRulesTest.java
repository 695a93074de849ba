/*
 * Checks two rules of the background service for a signed-in account on network 3: how the
 * notification settings shape a posted notification, and when a connectivity broadcast may restart
 * the service. signIn runs before each test and keeps the account in vk so that tests can build
 * dialogs for it.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.ui.login2.Login2Activity;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Rules the background jobs rest on: notification prefs and when connectivity restarts the service. */
public class ServiceRulesTest extends BackgroundTestBase {

    private com.cydeno.flipsi.objects.Account vk;

    @Before
    public void signIn() {
        vk = account(3, "300", "vk-ivan");
        connect(1, vk);
    }

    @Test
    public void notificationsFollowTheNotifyAndDetailsSettings() {
        personalDialog(vk);
        List<Intent> newMessages = listen("new_message");
        // The pref is written directly under the key the settings screen uses, and commit stores
        // it at once, so the service sees it for the next message.
        AppPrefs.getPrefs(app).edit().putBoolean("pref_msg_notif", false).commit();
        networks.deliverFrom(3, "301", "300", "First");
        waitFor("new_message", size(newMessages, 1));
        // A new_message broadcast only shows the message was handled; idle lets any notification
        // work after it run before checking that none was posted.
        idle();
        assertTrue(notifications().isEmpty());

        // notifications on, details off: a count only, opening the app rather than the chat
        AppPrefs.getPrefs(app).edit().putBoolean("pref_msg_notif", true).putBoolean("pref_msg_details", false).commit();
        networks.deliverFrom(3, "301", "300", "Second");
        waitFor("new_message", size(newMessages, 2));
        idle();
        // The text is the plural string for one message, the title is the app name, and the tap
        // opens Login2Activity with no dialog extra, so no message content is shown.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(app.getResources().getQuantityString(R.plurals.new_messages, 1, 1),
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(app.getString(R.string.app_name), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Login2Activity.class.getName(), tap.getComponent().getClassName());
        assertTrue(!tap.hasExtra("notifWhithId"));
    }

    @Test
    public void connectivityRestartsTheServiceOnlyWithDebugOnAndANetworkActive() {
        List<Intent> signedIn = listen("auth_success");
        shadowOf(app).clearStartedServices();

        // Debug is still off, so this first broadcast must not restart the service.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        FlipsiWebSManager.debugEnabled = true;
        // Clearing the active network makes the second broadcast arrive with debug on but no
        // network, the other case that must not restart.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        // Neither broadcast started a service or signed in again, and the service kept running.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(signedIn.isEmpty());
        assertTrue(manager.isServiceRunning());
    }
}
