/*
 * Builds a typed event from a JSON object by mapping its integer type member to an EventType. The
 * source id and the whole object are kept as data. The result can be passed to an EventListener,
 * which reads the kind through getType and the raw payload through getData.
 */
package com.cydeno.robowebs.socket.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PushEvent {

    private String sourceId;
    private EventType type;
    private JsonElement data;

    public PushEvent() {
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(final JsonElement data) {
        this.data = data;
    }

    /**
     * The event object is stored as data before the switch, so even an unmapped type leaves the
     * full payload available. The object must contain a numeric type member, because a missing one
     * makes get return null and the call throw.
     */
    public static PushEvent parse(String sourceId, JsonObject event) {
        PushEvent pushEvent = new PushEvent();
        pushEvent.setSourceId(sourceId);
        pushEvent.setData(event);
        // Mapping is by exact value; for example, type 300 gives MESSAGE_NEW and 301 gives
        // MESSAGE_DELETED. Any value not listed, such as 2, matches no case and leaves the type
        // null, so listeners must handle a null type.
        switch (event.get("type").getAsInt()) {
            case 1:
                pushEvent.setType(EventType.DISCONNECT);
                break;
            case 100:
                pushEvent.setType(EventType.TOKEN);
                break;
            case 200:
                pushEvent.setType(EventType.ONLINE);
                break;
            case 201:
                pushEvent.setType(EventType.OFFLINE);
                break;
            case 300:
                pushEvent.setType(EventType.MESSAGE_NEW);
                break;
            case 301:
                pushEvent.setType(EventType.MESSAGE_DELETED);
                break;
            case 302:
                pushEvent.setType(EventType.USER_ACTIVITY);
                break;
            case 303:
                pushEvent.setType(EventType.DIALOG_UNREAD_COUNT);
                break;
            case 304:
                pushEvent.setType(EventType.DIALOG_READ);
                break;
            case 400:
                pushEvent.setType(EventType.FRIENDREQUEST_IN);
                break;
            case 401:
                pushEvent.setType(EventType.FRIENDREQUEST_OUT);
                break;
            case 410:
                pushEvent.setType(EventType.FRIENDREQUEST_ACCEPTED);
                break;
            case 411:
                pushEvent.setType(EventType.FRIENDREQUEST_DECLINED);
                break;
        }
        return pushEvent;
    }

    /**
     * Each constant corresponds to exactly one type value in parse; values without a case map to
     * no constant.
     */
    public static enum EventType {
        DISCONNECT,
        TOKEN,
        ONLINE,
        OFFLINE,
        MESSAGE_NEW,
        MESSAGE_DELETED,
        USER_ACTIVITY,
        DIALOG_UNREAD_COUNT,
        DIALOG_READ,
        FRIENDREQUEST_IN,
        FRIENDREQUEST_OUT,
        FRIENDREQUEST_ACCEPTED,
        FRIENDREQUEST_DECLINED
    }

}
