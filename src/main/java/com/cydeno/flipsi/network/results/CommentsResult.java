/*
 * Holds one page of comments, the users who wrote them and the counts a caller needs to page
 * further. Every field is filled through setters and is null, zero or false until then.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.objects.Comment;
import com.cydeno.flipsi.objects.User;

import java.util.ArrayList;

/**
 * One page of comments on an object, with their authors and paging counts.
 */
public class CommentsResult {

    private int networkId;
    /**
     * Id of the post or photo the comments belong to.
     */
    private String objectId;
    private ArrayList<Comment> comments;
    /**
     * The comment authors, kept as a separate list beside the comments.
     */
    private ArrayList<User> users;
    /**
     * Counts all comments on the object, not only this page; for example totalCount 45 with
     * loadCount 20 leaves 25 not yet loaded.
     */
    private int totalCount;
    /**
     * Comments loaded so far, counting earlier pages.
     */
    private int loadCount;
    /**
     * Stored as given; nothing here derives it from the two counts.
     */
    private boolean hasMore;

    public CommentsResult() {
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

    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setLoadCount(int loadCount) {
        this.loadCount = loadCount;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
