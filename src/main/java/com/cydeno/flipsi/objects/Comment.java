/*
 * Plain data holder for one comment, filled field by field through its setters. The date is in
 * seconds, objectId names the post or photo commented on, and attachs carries any attached items.
 * No field is checked or derived.
 */
package com.cydeno.flipsi.objects;

import java.util.ArrayList;

/**
 * Comment on a post or photo, as the comments list and the comment sender use it.
 */
public class Comment {

    /**
     * The comment's own id as a string.
     */
    private String cid;
    private int networkId;
    /**
     * Id of the post or photo commented on.
     */
    private String objectId;
    private String author;
    private String body;
    /**
     * Time in seconds.
     */
    private long date;
    private int likes;
    private boolean liked;
    private boolean canLike;
    private boolean canEdit;
    /**
     * Stays null until setAttachs is called, so readers should not assume an empty list.
     */
    private ArrayList<Attachment> attachs;

    /**
     * Every field starts at its default: null, 0 or false.
     */
    public Comment() {
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setCanLike(boolean canLike) {
        this.canLike = canLike;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public ArrayList<Attachment> getAttachs() {
        return attachs;
    }

    public void setAttachs(ArrayList<Attachment> attachs) {
        // Stores the caller's list itself, so later changes to that list show up here.
        this.attachs = attachs;
    }
}
