/*
 * A mutable pair of ids filled by setters after a message is sent. Both stay null until set, so a
 * caller reading them early gets null.
 */
package com.cydeno.flipsi.network.results;

/**
 * Reply of a sent message: the id the message got and the dialog it went to.
 */
public class MessageSendResult {

    private String messageId;
    private String dialogId;

    public MessageSendResult() {
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }
}
