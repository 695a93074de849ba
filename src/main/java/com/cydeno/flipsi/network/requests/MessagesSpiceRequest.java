/*
 * A RoboSpice request that loads one page of a dialog's messages by delegating to a DialogSource
 * created for the given network id. The constructor captures the dialog id, group flag and offset.
 * loadDataFromNetwork runs on the RoboSpice worker and just calls loadMessages, which hands those
 * values to fetchMessages.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.network.results.MessageResult;
import com.octo.android.robospice.request.SpiceRequest;

public class MessagesSpiceRequest extends SpiceRequest {
    private String dialogId;
    private boolean isGroupChat;
    private long offset;
    private DialogSource dialogSource;

    public MessagesSpiceRequest(int netId, String dialogId, boolean isGroupChat, long offset, Context context) {
        super(MessageResult.class);
        this.dialogId = dialogId;
        this.isGroupChat = isGroupChat;
        this.offset = offset;
        dialogSource = DialogSource.create(netId, context);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return loadMessages();
    }

    public MessageResult loadMessages() throws Exception {
        return dialogSource.fetchMessages(dialogId, offset, 0, isGroupChat);
    }

}
