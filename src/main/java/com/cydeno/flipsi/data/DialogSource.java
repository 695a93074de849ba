/*
 * Defines the contract every dialog and message back end must meet: fetching and loading dialogs,
 * fetching, syncing, sending and deleting messages, and searching. The static create factory picks
 * the implementation from a network id. It also holds the signed-in user's id, which subclasses
 * set and callers read through getMyUid.
 */
package com.cydeno.flipsi.data;

import android.content.Context;

import com.cydeno.flipsi.listener.DialogsCallback;
import com.cydeno.flipsi.listener.MessagesCallback;
import com.cydeno.flipsi.network.jsmanager.MessageJsManager;
import com.cydeno.flipsi.network.phonebook.PhoneBookMessageManager;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses get the context through the protected field. They are expected to call setMyUid once
 * the account is known, since nothing in this class sets it.
 */
public abstract class DialogSource {

    protected Context context;
    private String myUid;

    public DialogSource(Context context){
        this.context = context;
    }

    /**
     * Network id 13 maps to PhoneBookMessageManager. Every other id, including unknown ones, gets
     * a MessageJsManager built for that id, so the result is never null.
     */
    public static DialogSource create(int networkId, Context context) {
        DialogSource source = null;
        switch (networkId) {
            case 13:
                source = new PhoneBookMessageManager(context);
                break;
            default:
                source = new MessageJsManager(networkId, context);
        }
        return source;
    }

    public abstract DialogResult fetchDialogs(long startTime, long endTime);

    public abstract MessageResult fetchMessages(String dialogId, long startTime, long endTime, boolean ascending);

    public abstract void loadDialogs(long startTime, long endTime, DialogsCallback callback);

    public abstract void deleteDialog(Dialog dialog, ResultCodeCallback callback);

    public abstract void sendMessage(Message message, RequestCallback<MessageSendResult> callback);

    public abstract void sendMessageWithFiles(Message message, ArrayList<String> files, DialogsCallback callback);

    public abstract void syncMessages(String userId, String serviceUrl, long startTime, long endTime, boolean syncDelete, MessagesCallback callback);

    public abstract void deleteMessages(List<Message> messages, ResultCodeCallback callback);

    public abstract void search(String query);

    /**
     * Used by deleteDialog and deleteMessages to report a single integer outcome.
     */
    public interface ResultCodeCallback {
        void onResult(int resultCode);
    }

    /**
     * The signed-in user's id on this source's network, set by the subclass once its account is
     * known.
     */
    public String getMyUid() {
        return myUid;
    }

    /**
     * Plain setter with no validation. It stays null until a subclass or caller sets it.
     */
    public void setMyUid(String myUid) {
        this.myUid = myUid;
    }

}
