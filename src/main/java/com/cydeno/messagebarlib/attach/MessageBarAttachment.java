/*
 * Mutable holder with getters and setters and no checks; every field stays null or false until it
 * is set. AttachTopContainer shows an attachment as a picture when file or url is set and as its
 * title otherwise, and matches attachments by identity because equals is not overridden.
 */
package com.cydeno.messagebarlib.attach;

import java.io.File;

/**
 * An attachment shown in the message bar before sending. A local one stands for attachments the
 * host keeps itself, so removing it is reported back to the host.
 */
public class MessageBarAttachment {

    public enum AttachmentType {
        IMAGE
    }

    private String id;
    /**
     * AttachmentType has a single value, so type only tells IMAGE apart from an unset null.
     */
    private AttachmentType type;
    private String title;
    private File file;
    private String url;
    private boolean local;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AttachmentType getType() {
        return type;
    }

    public void setType(AttachmentType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }
}
