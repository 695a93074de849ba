/*
 * Checks the rules and error paths beneath the messaging jobs: auth failures that wipe an account,
 * read marks, deletes, sends without a dialog, typing and presence events, photo uploads, new
 * dialogs from first messages and the pending-message retry queue. The @Before step connects
 * account 3, takes the personal dialog id from a server dialogs page and caches its history, so
 * most tests start with stored rows. Server-side events come from the server field's methods and
 * are observed as broadcasts collected by listen and waited for with waitFor and size. Stored
 * state is read directly through the manager's ORMLite DAOs by the columns did, mid, whith_id and
 * create_time.
 */
package com.cydeno.flipsi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.flipsi.network.requests.AccountAddRequest;
import com.cydeno.flipsi.network.requests.DialogsRequest;
import com.cydeno.flipsi.network.requests.MessageHistoryRequest;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.PendingMessage;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.ui.adapters.DialogsAdapter;
import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The rules and error paths the messaging jobs rest on. */
public class MessagingRulesTest extends NetworkTestBase {

    private Account vk;
    private String personalId;

    @Before
    public void signInAndLoadDialogs() {
        vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        Answer<DialogResult> dialogs = call(new DialogsRequest(vk, 30L, 0L, app), "dialogs_" + vk.getAccId());
        for (Dialog dialog : dialogs.result.getDialogList()) {
            // Of the fixture's two dialogs, the one without the chat flag is the personal one.
            if (!dialog.isChat()) {
                personalId = dialog.getDialogId();
            }
        }
        // Caching the history here puts the dialog's messages in the store, which storedMessages
        // and delete read.
        assertNull(call(history(personalId), "messages_" + personalId).error);
    }

    @Test
    public void a306OnARequestOfAVkAccountWipesTheAccountAndItsData() throws Exception {
        // the account is registered again on the page with an auth string the network no longer knows
        assertNull(call(new AccountAddRequest(vk.getAccId(), 3, "stale-auth"), null).error);
        // Listening starts before the request so the auth_failed broadcast is not missed.
        List<Intent> failed = listen("auth_failed");

        Answer<DialogResult> answer = call(new DialogsRequest(vk, 30L, 0L, app), null);
        assertNotNull(answer.error);
        // The failure must carry 306, the code named in the test; the message is also the
        // assertion text.
        assertTrue(answer.error.getMessage(), answer.error.getMessage().contains("306"));

        waitForWipe(failed);
    }

    @Test
    public void aRevokedVkLoginWipesTheAccountAndQueuesTheNetworkForANewLogin() throws Exception {
        List<Intent> failed = listen("auth_failed");
        server.revokeLogin(3, "300");

        waitForWipe(failed);
        // After the wipe, AppPrefs.getAuthIds holds exactly network 3.
        assertEquals(Arrays.asList(3), AppPrefs.getAuthIds(app));
    }

    @Test
    public void readingMarksIncomingMessagesAndTheOtherSidesReadMarksOutgoingOnes() throws Exception {
        final List<Intent> reads = listen("read_message");

        // own read, as ChatFragment marks the dialog through its DialogSource
        DialogSource.create(3, app).search(personalId);
        waitFor("own read", size(reads, 1));
        // The default false means the assert fails if the broadcast has no self extra at all.
        assertTrue(reads.get(0).getBooleanExtra("self", false));
        assertEquals(personalId, reads.get(0).getStringExtra("dialogId"));
        assertEquals(0, storedDialog().getUnread());
        for (Message message : storedMessages()) {
            // Every stored message ends in state 3 after the read; the second half shows an
            // outgoing message in state 2 until the other side reads it.
            assertEquals(message.getBody(), 3, message.getState());
        }

        // Olga has not read a new message of mine yet, then reads it
        send("See you", personalId);
        // Reloading the history stores the sent message, so stateOf can find it.
        assertNull(call(history(personalId), "messages_" + personalId).error);
        assertEquals(2, stateOf("See you"));
        server.readBy(3, "301", personalId);
        waitFor("read by Olga", size(reads, 2));
        // The default true makes a missing self extra fail here.
        assertFalse(reads.get(1).getBooleanExtra("self", true));
        assertEquals(3, stateOf("See you"));
    }

    @Test
    public void deletedMessagesAndDialogsLeaveServerAndCacheAndAnUnknownIdDeletesNothing() throws Exception {
        List<Message> before = storedMessages();
        // storedMessages sorts by create_time descending, so the last entry is the oldest message.
        Message oldest = before.get(before.size() - 1);
        // One message deleted gives result code 1, and an unknown id below gives 0 and leaves the
        // store unchanged.
        assertEquals(1, delete(Collections.singletonList(oldest)));
        assertEquals(before.size() - 1, storedMessages().size());
        List<Message> onServer = new ArrayList<>(call(history(personalId), null).result.getMessages());
        assertEquals(before.size() - 1, onServer.size());
        for (Message message : onServer) {
            assertFalse(message.getId().equals(oldest.getId()));
        }

        Message unknown = new Message();
        unknown.setId("msg999");
        unknown.setNetworkId(3);
        assertEquals(0, delete(Collections.singletonList(unknown)));
        assertEquals(before.size() - 1, storedMessages().size());

        // the whole dialog, as MessagesFragment deletes it
        final Answer<Integer> removed = new Answer<>();
        // The stored row is passed in; code 1 means the row is gone locally and the dialog is gone
        // from the server's list.
        DialogSource.create(3, app).deleteDialog(storedDialog(), new DialogSource.ResultCodeCallback() {
            @Override
            public void onResult(int resultCode) {
                removed.result = resultCode;
                removed.done = true;
            }
        });
        await(removed);
        assertEquals(1, (int) removed.result);
        assertNull(storedDialog());
        for (Dialog dialog : call(new DialogsRequest(vk, 30L, 0L, app), null).result.getDialogList()) {
            assertFalse(dialog.getDialogId().equals(personalId));
        }
    }

    @Test
    public void aMessageToAUserWithoutADialogOpensOneAndAnEmptyMessageFails() {
        // The dialog id given here is not one of the fixture dialogs, so the server answers with a
        // dialog id that differs from the personal one.
        Answer<MessageSendResult> first = send("Hi Pavel", "user302");
        assertNull(first.error);
        String newDialog = first.result.getDialogId();
        assertFalse(newDialog.equals(personalId));
        Message top = new ArrayList<>(call(history(newDialog), null).result.getMessages()).get(0);
        assertEquals(first.result.getMessageId(), top.getId());
        assertEquals("Hi Pavel", top.getBody());

        Answer<MessageSendResult> empty = send("", personalId);
        // An empty body makes the send fail: the error is set and no result is delivered.
        assertNotNull(empty.error);
        assertNull(empty.result);
    }

    @Test
    public void aChatWithAFriendWithoutADialogOpensAgainFromTheCache() {
        // the chat asks by user id; the answer has no dialog yet and is cached under the same key
        for (int open = 0; open < 2; open++) {
            // With a null dialog id the key is messages_null on both passes, so the second open
            // must also succeed once that key is already cached.
            Answer<?> page = call(new MessageHistoryRequest(3, null, "302", false, 20L, 0L, app), "messages_null");
            assertNull(page.error);
            assertNotNull(page.result);
        }
    }

    @Test
    public void theMessagesListTakesALastMessageAgainWithoutItsAttachments() {
        DialogsAdapter adapter = new DialogsAdapter(app);
        // The first dialog's last message has one attachment; the second has the same ids with
        // null attachments.
        adapter.setDialogs(Collections.singletonList(dialogWithLastMessage(new ArrayList<Attachment>(Collections.singletonList(new Attachment())))));
        adapter.setDialogs(Collections.singletonList(dialogWithLastMessage(null)));
        // getDialog(0) must show null attachments, so the second setDialogs call replaced the
        // message and did not keep the earlier attachments.
        assertNull(adapter.getDialog(0).getLastMessage().getAttachs());
    }

    private static Dialog dialogWithLastMessage(ArrayList<Attachment> attachments) {
        Message last = new Message();
        last.setId("m1");
        // Fixed values, so both calls build messages with the same ids and the same time.
        last.setCreateTime(1765740500L);
        last.setAttachs(attachments);
        Dialog dialog = new Dialog();
        dialog.setDialogId("d1");
        dialog.setLastMessage(last);
        return dialog;
    }

    @Test
    public void typingAndPresenceOfAFriendReachTheApp() {
        final List<Intent> typing = listen("typing_message");
        final List<Intent> status = listen("user_status_change");

        server.typing(3, "301", personalId);
        waitFor("typing", size(typing, 1));
        assertEquals("301", typing.get(0).getStringExtra("userId"));
        assertEquals(personalId, typing.get(0).getStringExtra("whithId"));

        server.setPresence(3, "302", true);
        waitFor("presence", size(status, 1));
        assertEquals("302", status.get(0).getStringExtra("userId"));
        assertTrue(status.get(0).getBooleanExtra("isOnline", false));
        // The presence event also updates the stored user's online flag, not only the broadcast.
        assertTrue(manager.getUsersByIds(Arrays.asList("302"), 3, null).get(0).isOnline());
    }

    @Test
    public void aPhotoIsUploadedFirstAndTheMessageGoesWithTheUploadedPhoto() throws Exception {
        File file = new File(app.getCacheDir(), "trip.png");
        // Writes a real 40 by 30 PNG into the cache directory, so the upload has a file to send.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        Photo photo = new Photo();
        photo.setAttachFile(file);
        Attachment attachment = new Attachment();
        attachment.setType(4);
        attachment.setPhoto(photo);
        Message message = new Message();
        message.setDialogId(personalId);
        message.setNetworkId(3);
        message.setOutbox(true);
        message.setAttachs(Arrays.asList(attachment));

        // The send uploads the photo before posting the message, and the assertions below follow
        // from that order.
        Answer<MessageSendResult> sent = send(message);
        assertNull(sent.error);
        // the uploaded photo's id is written back into the local attachment
        assertNotNull(attachment.getAttId());
        // The attachment's id and the photo's pid end up the same value.
        assertEquals(attachment.getAttId(), photo.getPid());
        Message top = new ArrayList<>(call(history(personalId), null).result.getMessages()).get(0);
        assertEquals(sent.result.getMessageId(), top.getId());
        Attachment onServer = top.getAttachs().iterator().next();
        assertEquals(4, onServer.getType());
        // The server's copy keeps type 4 and refers to the same uploaded photo.
        assertEquals(attachment.getAttId(), onServer.getPhoto().getPid());
    }

    @Test
    public void firstMessagesFromTwoPeopleWithoutADialogBringBothNewDialogsIn() throws Exception {
        // Creates the request service and tells the shadowed application to return its binder from
        // bindService for that component, so the app's binding succeeds here.
        FlipsRequestService spiceService = Robolectric.buildService(FlipsRequestService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlipsRequestService.class),
                spiceService.onBind(new Intent(app, FlipsRequestService.class)));
        final List<Intent> newMessages = listen("new_message");

        server.deliverFrom(3, "302", "300", "Long time no see");
        server.deliverFrom(3, "303", "300", "Hello from Perm");
        waitFor("new_message broadcasts", size(newMessages, 2));
        for (Intent broadcast : newMessages) {
            Message incoming = broadcast.getParcelableExtra("message");
            // The order of the two broadcasts is not fixed, so the expected body is chosen by the
            // sender id.
            assertEquals("302".equals(incoming.getFromId()) ? "Long time no see" : "Hello from Perm", incoming.getBody());
            Dialog stored = manager.getDbHelper().getDao(Dialog.class).queryBuilder().where()
                    .eq("did", incoming.getDialogId()).queryForFirst();
            assertNotNull(stored);
            assertFalse(stored.isChat());
            assertEquals(1, stored.getUnread());
            // Each new dialog stores its user ids as "300," plus the sender id.
            assertEquals("300," + incoming.getFromId(), stored.getUsersIds());
        }
        ContentRepository.getInstance(app).shouldStop();
    }

    @Test
    public void pendingMessagesAreResentAfterTheDelayAndARefusedOneIsMarkedFailed() throws Exception {
        final List<Intent> updates = listen("send_pending_message");
        // as ChatFragment keeps a message it could not send: stored under a temporary id, then queued
        Message good = pending("NO_ID_1", "Sent later");
        // An empty body, which the server refuses as the empty-send test shows, so this one ends
        // as failed.
        Message refused = pending("NO_ID_2", "");
        PendingMessagesManager.getInstance(app).addMessageToPending(good, PendingMessagesManager.SendError.ERROR);
        PendingMessagesManager.getInstance(app).addMessageToPending(refused, PendingMessagesManager.SendError.ERROR);
        final Dao<PendingMessage, Integer> queue = manager.getDbHelper().getDao(PendingMessage.class);
        waitFor("both queued", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // isTableExists is checked first because the queue table may not exist yet when
                // polling starts.
                return queue.isTableExists() && queue.countOf() == 2;
            }
        });
        idle();
        // Idling runs only tasks that are already due, and nothing has been sent, so the resend
        // waits for a delay.
        assertTrue(updates.isEmpty());

        // Moves the main looper's clock 10 s forward, which triggers the delayed resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("both handled", size(updates, 2));
        Intent sent = updates.get(0);
        assertEquals("NO_ID_1", sent.getStringExtra("oldMessageId"));
        // State 2 is sent, the same value an outgoing unread message has in the read test.
        assertEquals(2, sent.getIntExtra("state", 0));
        String serverId = sent.getStringExtra("newMessageId");
        Message top = new ArrayList<>(call(history(personalId), null).result.getMessages()).get(0);
        assertEquals(serverId, top.getId());
        assertEquals("Sent later", top.getBody());
        assertEquals("Sent later", storedMessage(serverId).getBody());
        // The row under the temporary id is gone and the message is stored under the server id
        // instead.
        assertNull(storedMessage("NO_ID_1"));

        assertEquals("NO_ID_2", updates.get(1).getStringExtra("oldMessageId"));
        assertEquals(-1, updates.get(1).getIntExtra("state", 0));
        // The refused message is marked -1 both in the broadcast and in its stored row.
        assertEquals(-1, storedMessage("NO_ID_2").getState());
        // Both entries leave the queue, the failed one as well as the sent one.
        waitFor("queue emptied", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return queue.countOf() == 0;
            }
        });
    }

    /**
     * Stores an outgoing message of state 1 under a temporary id with the time in seconds, as the
     * pending queue expects; the callback's what must be 0.
     */
    private Message pending(String tempId, String body) {
        final Message message = new Message();
        message.setId(tempId);
        message.setBody(body);
        message.setDialogId(personalId);
        message.setNetworkId(3);
        message.setFromId("300");
        message.setOutbox(true);
        message.setState(1);
        message.setCreateTime(System.currentTimeMillis() / 1000);
        final Answer<Integer> stored = new Answer<>();
        manager.addMessageToCache(message, new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message msg) {
                stored.result = msg.what;
                stored.done = true;
                // Returns false, so the message is not treated as handled by this callback.
                return false;
            }
        });
        await(stored);
        assertEquals(0, (int) stored.result);
        return message;
    }

    private Message storedMessage(String id) throws SQLException {
        // Looks the message up by its mid column; null when no row has that id.
        return manager.getDbHelper().getDao(Message.class).queryBuilder().where().eq("mid", id).queryForFirst();
    }

    /**
     * Waits in order for the account to be removed from AccountStorage, then for the auth_failed
     * broadcast and the deletion of the network's dialogs and messages, and then checks that the
     * service holds no accounts.
     */
    private void waitForWipe(List<Intent> failed) throws SQLException {
        waitFor("the account wiped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountStorage.getInstance(app).getAccountByNetId(3) == null;
            }
        });
        waitFor("auth_failed", size(failed, 1));
        waitFor("the network's rows deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return manager.getDbHelper().getDao(Dialog.class).queryForAll().isEmpty()
                        && manager.getDbHelper().getDao(Message.class).queryForAll().isEmpty();
            }
        });
        assertTrue(service.getAccounts().isEmpty());
    }

    private MessageHistoryRequest history(String dialogId) {
        // Twenty messages from offset 0 for the dialog, with no user id.
        return new MessageHistoryRequest(3, dialogId, null, false, 20L, 0L, app);
    }

    private Answer<MessageSendResult> send(String body, String dialogId) {
        Message message = new Message();
        message.setBody(body);
        message.setDialogId(dialogId);
        message.setNetworkId(3);
        message.setOutbox(true);
        return send(message);
    }


    private int delete(List<Message> messages) {
        final Answer<Integer> answer = new Answer<>();
        // Returns the result code from deleteMessages, the count the delete test compares.
        DialogSource.create(3, app).deleteMessages(messages, new DialogSource.ResultCodeCallback() {
            @Override
            public void onResult(int resultCode) {
                answer.result = resultCode;
                answer.done = true;
            }
        });
        await(answer);
        return answer.result;
    }

    private Dialog storedDialog() throws SQLException {
        return manager.getDbHelper().getDao(Dialog.class).queryBuilder().where().eq("did", personalId).queryForFirst();
    }

    private List<Message> storedMessages() throws SQLException {
        Dao<Message, Integer> dao = manager.getDbHelper().getDao(Message.class);
        // Newest first by create_time, limited to the personal dialog through its whith_id column.
        return dao.queryBuilder().orderBy("create_time", false).where().eq("whith_id", personalId).query();
    }

    /**
     * Returns the state of the newest stored message with that body, and fails if there is none.
     */
    private int stateOf(String body) throws SQLException {
        for (Message message : storedMessages()) {
            if (body.equals(message.getBody())) {
                return message.getState();
            }
        }
        throw new AssertionError("no stored message " + body);
    }

    /**
     * Equality, not at least, so an extra broadcast also keeps waitFor polling until it times out.
     */
    private static Callable<Boolean> size(final List<Intent> intents, final int size) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return intents.size() == size;
            }
        };
    }
}
