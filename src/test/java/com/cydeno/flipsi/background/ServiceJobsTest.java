/*
 * Checks what the messaging service does with events it gets while in the background. Network
 * events come through the networks helper, and boot and connectivity come as system broadcasts;
 * they must turn into local broadcasts, notifications, service starts and resent messages. Each
 * test signs an account in with connect, or only stores one, and subscribes with listen to the
 * local actions it expects before it triggers the event. It then waits on the collected intents or
 * on service state. The static flags MainActivity.resumed and FlipsiWebSManager.debugEnabled are
 * set by tests to pick the foreground path or the debug path.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.requests.DialogsRequest;
import com.cydeno.flipsi.network.requests.MessageHistoryRequest;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.WebSRequest;
import com.cydeno.robowebs.request.listener.RequestCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Live events, notifications, boot, connectivity and resending. */
public class ServiceJobsTest extends BackgroundTestBase {

    @Test
    public void liveEventsOfTheNetworkBecomeLocalBroadcasts() {
        // The account is on network 3 with user id 300; deliverFrom(3, "301", "300", ...) later
        // sends text on that network from id 301 to id 300.
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        String dialogId = personalDialog(vk);
        // With resumed set, the message is handled as if the app were in front: it arrives as a
        // new_message broadcast and, as the last assertion checks, no notification is posted.
        MainActivity.resumed = true;
        // Both listeners are registered before any event is delivered, so neither broadcast can be
        // missed.
        List<Intent> newMessages = listen("new_message");
        List<Intent> reads = listen("read_message");

        networks.deliverFrom(3, "301", "300", "Are you coming?");
        waitFor("new_message", size(newMessages, 1));
        Message incoming = newMessages.get(0).getParcelableExtra("message");
        assertEquals("Are you coming?", incoming.getBody());
        // The message must be matched to the personal dialog made above and marked as inbound.
        assertEquals(dialogId, incoming.getDialogId());
        assertFalse(incoming.isOutbox());

        // Ivan reads the dialog on another device: the service marks the cached messages read
        networks.readBy(3, "300", dialogId);
        // The read broadcast carries the dialog id and self set to true, since the read came from
        // this account's own user.
        waitFor("read_message", size(reads, 1));
        assertEquals(dialogId, reads.get(0).getStringExtra("dialogId"));
        assertTrue(reads.get(0).getBooleanExtra("self", false));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aNewMessageInTheBackgroundPostsANotificationNamingTheSender() {
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        String dialogId = personalDialog(vk);

        // Nothing marks the app as resumed here, so the message must post a notification; the
        // check splits the title on spaces and compares only its first word with the sender's
        // first name, so the title may carry more after the name.
        networks.deliverFrom(3, "301", "300", "See you at eight");
        waitFor("a notification", new Callable<Boolean>() {
            public Boolean call() {
                return notifications().size() == 1
                        && "Olga".equals(String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)).split(" ")[0]);
            }
        });
        Notification notification = notifications().get(0);
        assertEquals("See you at eight", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved tap intent carries the dialog id and network 3, which lets a tap open that
        // chat.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(dialogId, tap.getStringExtra("notifWhithId"));
        assertEquals(3, tap.getIntExtra("notifNetId", 0));
    }

    @Test
    public void afterBootTheServiceStartsAndSignsTheAccountsIn() {
        // The account is only stored, with no connect call, so the boot broadcast alone has to
        // start the service and sign the account in.
        assertTrue(com.cydeno.flipsi.data.AccountStorage.saveAccount(account(3, "300", "vk-ivan"), app));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("the account signed in", new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions must hold: the manager bound to the service and exactly one
                // account signed in there.
                return manager.isServiceConnected() && service.getAccounts().size() == 1;
            }
        });
        assertEquals(FlipsiWebSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aConnectivityChangeRestartsTheServiceWhenDebugIsEnabled() {
        connect(1, account(3, "300", "vk-ivan"));
        // Clearing the recorded service starts means the next started service can only come from
        // the connectivity broadcast.
        shadowOf(app).clearStartedServices();
        List<Intent> signedIn = listen("auth_success");
        // The connectivity path restarts the service only with this static flag on;
        // ServiceRulesTest checks the opposite case.
        FlipsiWebSManager.debugEnabled = true;

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the account signed in again", size(signedIn, 1));
        assertEquals(FlipsiWebSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(manager.isServiceRunning());
    }

    @Test
    public void aMessageKeptWhileOfflineIsSentWhenTheConnectionReturns() {
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        String dialogId = personalDialog(vk);
        List<Intent> updates = listen("send_pending_message");
        Message message = new Message();
        // "NO_ID_7" is the local id that the send_pending_message broadcast later reports as
        // oldMessageId, next to the id the network gave.
        message.setId("NO_ID_7");
        message.setBody("Written in the tunnel");
        message.setDialogId(dialogId);
        message.setNetworkId(3);
        message.setFromId("300");
        message.setOutbox(true);
        message.setState(1);
        message.setCreateTime(System.currentTimeMillis() / 1000);
        // addMessageToCache reports through a Handler.Callback; the AtomicReference carries the
        // callback's what value to the test, and await blocks until it is set, so the message is
        // cached before it is queued.
        final AtomicReference<Integer> stored = new AtomicReference<>();
        manager.addMessageToCache(message, new android.os.Handler.Callback() {
            public boolean handleMessage(android.os.Message msg) {
                stored.set(msg.what);
                return false;
            }
        });
        await("the message stored", stored);
        // The receiver count before queuing is the baseline: queuing with NO_CONNECTION must
        // register one more receiver, and that larger count is what the next wait detects.
        final int receiversBefore = shadowOf(app).getRegisteredReceivers().size();
        PendingMessagesManager.getInstance(app).addMessageToPending(message, PendingMessagesManager.SendError.NO_CONNECTION);
        waitFor("the manager waiting for a connection", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).getRegisteredReceivers().size() > receiversBefore;
            }
        });
        // While no connection is reported, nothing has been resent.
        assertTrue(updates.isEmpty());

        // The connectivity broadcast sets off the resend, which reports the old and the new id in
        // one broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the message resent", size(updates, 1));
        assertEquals("NO_ID_7", updates.get(0).getStringExtra("oldMessageId"));
        // The network's history for the dialog must begin with the resent text under the id the
        // broadcast announced.
        Message top = new ArrayList<>(result(new MessageHistoryRequest(3, dialogId, null, false, 20L, 0L, app), null)
                .getMessages()).get(0);
        assertEquals("Written in the tunnel", top.getBody());
        assertEquals(updates.get(0).getStringExtra("newMessageId"), top.getId());
    }
}
