/*
 * Carries one message-bar action, fixed at construction, plus optional text, sticker and
 * attachment payloads that stay null until they are set. There is no setter for the action, so an
 * instance always describes the action it was built with.
 */
package com.cydeno.messagebarlib;

import com.cydeno.messagebarlib.attach.MessageBarAttachment;
import com.cydeno.messagebarlib.stickers.Sticker;

import java.util.ArrayList;

public class MessageBarData {

    public enum MessageBarAction {
        MESSAGE,
        REMOVE_ATTACH,
        STICKER,
        STORE,
        SEARCH,
    }

    private String text;
    private Sticker sticker;
    private ArrayList<MessageBarAttachment> attachments;

    private MessageBarAction action;

    public MessageBarData(MessageBarAction action) {
        this.action = action;
    }

    public MessageBarAction getAction() {
        return action;
    }

    public Sticker getSticker() {
        return sticker;
    }

    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ArrayList<MessageBarAttachment> getAttachments() {
        return attachments;
    }

    /**
     * Stores the caller's list by reference, so later changes to that list show through
     * getAttachments.
     */
    public void setAttachments(ArrayList<MessageBarAttachment> attachments) {
        this.attachments = attachments;
    }
}
