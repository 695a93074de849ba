/*
 * Resets the app between messaging tests and gives subclasses a running stub network server and a
 * fresh FlipsiWebSManager. setUpNetworks clears shared state in a fixed order, starts the server
 * on the networks JSON, and only then obtains the manager. tearDownNetworks puts the default
 * uncaught-exception handler back and stops the host. Tests build enabled accounts with account,
 * send messages with send and wait on the returned Answer, and use handing and json to turn
 * Handler callbacks and result text into values they can assert on.
 */
package com.cydeno.flipsi.messaging;

import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.cydeno.flipsi.HostTestBase;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.stub.networks.NetworkServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared setup of the messaging tests: fresh in-memory networks as the web view's page, stored
 * accounts, and the app's FlipsiWebSService bound through FlipsiWebSManager as the app binds it.
 */
public abstract class NetworkTestBase extends HostTestBase {

    /**
     * Reassigned before every test from servePage, so each test reaches only the server started
     * for it.
     */
    protected NetworkServer server;

    @Before
    public void setUpNetworks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's singletons keep the context and database of an earlier test
        clearSingletons(FlipsiWebSManager.class, AccountStorage.class, PendingMessagesManager.class, ContentRepository.class);
        // receivers of activities from earlier test classes stay registered in the old instance
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // screens an earlier test class left open keep their state here, read by this test's screens
        BundleCache.clearBundles();
        server = servePage(networksJson());
        // This comes after the singletons are cleared, so getInstance builds a manager on this
        // test's app and does not return one kept from an earlier test.
        manager = FlipsiWebSManager.getInstance(app);
    }

    @After
    public void tearDownNetworks() {
        // Mixpanel, started with the activities, makes a failure on any later thread end the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        stopHost();
    }

    /** An enabled account whose auth string and session are the user's token in networks.json. */
    protected Account account(int netId, String uid, String token) {
        // accId joins netId and uid with an underscore: netId 3 and uid "300" give "3_300". The
        // same token fills both the auth string and the session handle.
        Account account = new Account(netId);
        account.setAccId(netId + "_" + uid);
        account.setUid(uid);
        account.setAuth_string(token);
        account.setSession_handle(token);
        // The phone number ends with the uid, so accounts with different uids get different
        // numbers.
        account.setPhone("+1555010" + uid);
        account.setEnabled(true);
        return account;
    }

    /** Sends the message through the network's DialogSource, as the chat screen does. */
    protected Answer<MessageSendResult> send(Message message) {
        final Answer<MessageSendResult> sent = new Answer<>();
        // This always goes through DialogSource 3, whatever network the message itself names.
        DialogSource.create(3, app).sendMessage(message, into(sent));
        // This blocks until the callback fills sent. The Answer is returned even when it holds an
        // error, so callers must check error themselves.
        await(sent);
        return sent;
    }

    /** A Handler callback, as the cache reads answer, that hands the message's object to the holder. */
    protected static <T> Handler.Callback handing(final Answer<T> answer) {
        return new Handler.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean handleMessage(android.os.Message msg) {
                // The cast is unchecked, so an obj of another type fails only where the caller
                // reads result. done is set after result, so anything that sees done also finds
                // result filled. Returning false reports the message as not handled.
                answer.result = (T) msg.obj;
                answer.done = true;
                return false;
            }
        };
    }

    /** A plain Result's text as a JSON object. */
    protected static JsonObject json(String text) {
        // This throws if the text is not a JSON object, for example an array or a bare string.
        return new JsonParser().parse(text).getAsJsonObject();
    }
}
