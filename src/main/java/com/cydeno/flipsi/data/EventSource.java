/*
 * Base class for event back ends, with one abstract loadEvents method and a callback for the
 * loaded list. The create factory maps network ids to an implementation.
 */
package com.cydeno.flipsi.data;

import android.content.Context;

import com.cydeno.flipsi.network.jsmanager.EventsJsManager;
import com.cydeno.flipsi.objects.Event;

import java.util.ArrayList;

public abstract class EventSource {

    protected Context context;

    public EventSource(Context context) {
        this.context = context;
    }

    /**
     * Only network ids 3 and 8 get an EventsJsManager. Every other id returns null, so callers
     * must check the result before use.
     */
    public static EventSource create(int networkId, Context context) {
        EventSource source = null;
        switch (networkId) {
            case 3:
            case 8:
                source = new EventsJsManager(networkId, context);
                break;

        }
        return source;
    }

    public abstract void loadEvents(int age, int lang, EventsCallback callback);

    public interface EventsCallback {
        void onEventsLoaded(ArrayList<Event> events);
    }
}
