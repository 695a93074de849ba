/*
 * Plain holder for one entry of the events list. eventType tells a birthday (1) from a friend
 * request (3). The user is the person the event is about.
 */
package com.cydeno.flipsi.objects;

/**
 * One entry of the events list: a birthday (type 1) or a friend request (type 3) of a user.
 */
public class Event {

    /**
     * Stored as given; no value outside 1 and 3 is rejected.
     */
    private int eventType;
    private int networkId;
    private String title;
    /**
     * Time of the event in seconds.
     */
    private long date;
    /**
     * Null until set; nothing here fills it from the network id.
     */
    private User user;

    /**
     * Fields start at null or 0 until the setters run.
     */
    public Event() {
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
