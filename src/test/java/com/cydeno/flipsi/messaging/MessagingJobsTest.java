/*
 * Drives the dialog and message requests against the test server and checks both the answers and
 * what the manager later serves from its cache. signIn connects account 3 before each test. Dialog
 * pages come from DialogsRequest and history from MessageHistoryRequest. Cache reads go through
 * getDialogsFromCache and getMessagesFromCache, whose callbacks fill an Answer that await blocks
 * on. Incoming traffic comes from server.deliverFrom and is seen as a new_message broadcast
 * collected by listen. find picks the personal dialog or the group dialog from a list.
 */
package com.cydeno.flipsi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cydeno.flipsi.network.requests.ChatCreateRequest;
import com.cydeno.flipsi.network.requests.DialogsRequest;
import com.cydeno.flipsi.network.requests.MessageHistoryRequest;
import com.cydeno.flipsi.network.requests.RemoveChatUserRequest;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Dialogs list, chat history and sending, group chat creation and leaving. */
public class MessagingJobsTest extends NetworkTestBase {

    /**
     * The account whose network id 3 every request and cache read in this class uses.
     */
    private Account vk;

    @Before
    public void signIn() {
        vk = account(3, "300", "vk-ivan");
        connect(1, vk);
    }

    @Test
    public void dialogsLoadFromTheServerAndAreReadBackFromTheCache() {
        Answer<DialogResult> answer = loadDialogs();
        assertNull(answer.error);
        // The server holds two dialogs, one personal and one group, which is what find relies on
        // in the later tests.
        assertEquals(2, answer.result.getDialogList().size());

        List<Dialog> cached = dialogsFromCache();
        assertEquals(2, cached.size());
        Dialog personal = find(cached, false);
        Dialog group = find(cached, true);
        assertEquals(2, personal.getUnread());
        assertEquals("I will post them today.", personal.getLastMessage().getBody());
        assertEquals("Weekend", group.getNameChat());
        // The group dialog comes back from the cache with its three members.
        assertEquals(3, group.getMembers().size());
    }

    @Test
    public void atTheEndOfTheCachedDialogsTheNextPageIsFetchedWhenTheServerHasMore() throws Exception {
        // a first page of one dialog; the server has two
        DialogResult first = call(new DialogsRequest(vk, 1L, 0L, app), "dialogs_" + vk.getAccId()).result;
        // A page size of 1 at offset 0 returns one dialog, and isHasMore reports that the server
        // holds more.
        assertEquals(1, first.getDialogList().size());
        assertTrue(first.isHasMore());

        // reading that page with refreshAll asks the server for the dialogs after it
        assertEquals(1, dialogsFromCache(1, 0).size());
        // The store now holds both dialogs, so the cache read fetched the second page into the
        // database while still returning only the one requested.
        List<Dialog> stored = manager.getDbHelper().getDao(Dialog.class).queryForAll();
        assertEquals(2, stored.size());
        // Both stored rows carry their last-message dates, and the group dialog's date is the
        // older one.
        assertTrue(find(stored, true).getLastMessageDate() < find(stored, false).getLastMessageDate());
    }

    @Test
    public void historyLoadsASentMessageReachesTheServerAndAnIncomingOneReachesTheApp() {
        // The dialog id comes from the server's list, so the history request and cache keys below
        // use a real id.
        Dialog personal = find(new ArrayList<>(loadDialogs().result.getDialogList()), false);
        String dialogId = personal.getDialogId();

        // history, newest first, then the same rows from the cache
        Answer<MessageResult> history = loadHistory(dialogId, "messages_" + dialogId);
        assertNull(history.error);
        List<Message> messages = new ArrayList<>(history.result.getMessages());
        assertEquals(3, messages.size());
        assertEquals("I will post them today.", messages.get(0).getBody());
        assertEquals(3, cachedHistory(dialogId).getMessages().size());

        // send: the reply carries the server's id, and the server's history holds the message
        Message message = new Message();
        message.setBody("Send me the best one");
        message.setDialogId(dialogId);
        message.setNetworkId(3);
        // The network id and the outbox flag make this an outgoing message of account 3.
        message.setOutbox(true);
        final Answer<MessageSendResult> sent = send(message);
        assertNull(sent.error);
        assertEquals(dialogId, sent.result.getDialogId());
        // With no cache key this reads the server's history, and get(0) is its newest message.
        Message top = new ArrayList<>(loadHistory(dialogId, null).result.getMessages()).get(0);
        assertEquals(sent.result.getMessageId(), top.getId());
        assertEquals("Send me the best one", top.getBody());
        assertTrue(top.isOutbox());

        // incoming: Olga writes; the app broadcasts and stores the message
        final List<Intent> newMessages = listen("new_message");
        // deliverFrom returns the id the server gave the message, which the broadcast and the
        // stored row must both carry.
        final String id = server.deliverFrom(3, "301", "300", "Here they are");
        waitFor("new_message broadcast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return newMessages.size() == 1;
            }
        });
        Message incoming = newMessages.get(0).getParcelableExtra("message");
        assertEquals(id, incoming.getId());
        assertEquals("Here they are", incoming.getBody());
        assertFalse(incoming.isOutbox());
        Message stored = new ArrayList<>(cachedHistory(dialogId).getMessages()).get(0);
        assertEquals(id, stored.getId());
        assertEquals("Here they are", stored.getBody());
        // The unread count goes from 2 to 3, so storing the incoming message also updated its
        // dialog.
        assertEquals(3, find(dialogsFromCache(), false).getUnread());
    }

    @Test
    public void aGroupChatIsCreatedWithItsFirstMessage() {
        Answer<Result> created = call(new ChatCreateRequest(new ArrayList<>(Arrays.asList("301", "302")),
                "Trip plan", "Who drives?", 3, app), null);
        assertNull(created.error);
        // The reply is JSON text, and json parses it to read dialogId and messageId.
        JsonObject reply = json(created.result.getResult());
        String dialogId = reply.get("dialogId").getAsString();
        assertFalse("0".equals(reply.get("messageId").getAsString()));

        Dialog group = null;
        // The new chat is picked out by the dialog id the create reply returned.
        for (Dialog dialog : loadDialogs().result.getDialogList()) {
            if (dialog.getDialogId().equals(dialogId)) {
                group = dialog;
            }
        }
        assertNotNull(group);
        assertTrue(group.isChat());
        assertEquals("Trip plan", group.getNameChat());
        assertEquals("Who drives?", group.getLastMessage().getBody());
        assertEquals(reply.get("messageId").getAsString(), group.getLastMessage().getId());
    }

    @Test
    public void leavingAGroupChatRemovesTheUserFromIt() {
        String groupId = find(new ArrayList<>(loadDialogs().result.getDialogList()), true).getDialogId();

        // "300" is the signed-in account's own user id, so account 3 removes itself from the
        // group.
        Answer<Result> removed = call(new RemoveChatUserRequest("300", groupId, 3, app), null);
        assertNull(removed.error);
        assertEquals(1, json(removed.result.getResult()).get("response").getAsInt());

        // the server no longer lists the chat for this user
        DialogResult after = loadDialogs().result;
        assertEquals(1, after.getDialogList().size());
        // Only the personal dialog is left.
        assertFalse(after.getDialogList().iterator().next().isChat());
    }

    private Answer<DialogResult> loadDialogs() {
        // A page of 30 at offset 0 covers both fixture dialogs and is cached under dialogs_ plus
        // the account id.
        return call(new DialogsRequest(vk, 30L, 0L, app), "dialogs_" + vk.getAccId());
    }

    private Answer<MessageResult> loadHistory(String dialogId, String cacheKey) {
        // Twenty messages from offset 0; the callers choose the cache key or pass null.
        return call(new MessageHistoryRequest(3, dialogId, null, false, 20L, 0L, app), cacheKey);
    }

    /** The dialogs page as MessagesFragment reads it from the cache. */
    private List<Dialog> dialogsFromCache() {
        return dialogsFromCache(15, 0);
    }

    private List<Dialog> dialogsFromCache(int count, long offset) {
        final Answer<List<Dialog>> answer = new Answer<>();
        // The list limits the read to network 3; the first boolean is the refreshAll flag that the
        // paging test relies on.
        manager.getDialogsFromCache(count, offset, new ArrayList<>(Arrays.asList(3)), true, false, handing(answer));
        await(answer);
        return answer.result;
    }

    private MessageResult cachedHistory(String dialogId) {
        final Answer<MessageResult> answer = new Answer<>();
        // Twenty messages from offset 0 for network 3, with no second filter; into adapts the
        // Answer to this callback.
        manager.getMessagesFromCache(dialogId, null, 20, 0, 3, into(answer));
        await(answer);
        // A null result means nothing was cached for the dialog, which fails here with the dialog
        // id instead of a later null dereference.
        assertNotNull("no cached history for " + dialogId, answer.result);
        return answer.result;
    }

    /**
     * Returns the first dialog whose chat flag matches, and fails with the list size when there is
     * none.
     */
    private static Dialog find(List<Dialog> dialogs, boolean group) {
        for (Dialog dialog : dialogs) {
            if (dialog.isChat() == group) {
                return dialog;
            }
        }
        throw new AssertionError("no " + (group ? "group" : "personal") + " dialog in " + dialogs.size());
    }
}
