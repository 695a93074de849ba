/*
 * Holds incoming friend requests as events plus a count, both filled by setters and null or 0
 * until then.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.objects.Event;

import java.util.ArrayList;

/**
 * Reply of the incoming friend requests call, one event per requesting user.
 */
public class FriendsRequestsResult {

    /**
     * Set separately from eventList; nothing keeps it equal to the list size.
     */
    private int count;
    private ArrayList<Event> eventList;

    public FriendsRequestsResult() {
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ArrayList<Event> getEventList() {
        return eventList;
    }

    public void setEventList(ArrayList<Event> eventList) {
        this.eventList = eventList;
    }
}
