/*
 * Turns a list of incoming friend requests into a FriendsRequestsResult made of Event items, one
 * per user. Each user object gets the network id and own uid added before the Gson context decodes
 * it as a User. The user is then marked as having a pending request and checked against the stored
 * favourites. Every event gets the same type, the current time in seconds and a localized title,
 * and the total count falls back to the list size when the server sends none.
 */
package com.cydeno.flipsi.network.adapters;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.network.results.FriendsRequestsResult;
import com.cydeno.flipsi.objects.Event;
import com.cydeno.flipsi.objects.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FriendsRequestsResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseFriendsRequestsResult(je, type, jdc);
    }
    public FriendsRequestsResult parseFriendsRequestsResult(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        JsonObject jsonObject = je.getAsJsonObject();
        Context mainCtx = FlipsApp.getAppContext();
        JsonObject arguments = jsonObject.getAsJsonObject("args");
        // The value is read and discarded, so the call only makes parsing fail when accId is
        // missing.
        arguments.get("accId").getAsString();
        String my_uid = arguments.get("my_uid").getAsString();
        int netId = arguments.get("netId").getAsInt();


        ArrayList<Event> eventsArrayList = new ArrayList<Event>();
        // A reply without users gives an empty event list and, unless count is present, a count of
        // 0.
        if (jsonObject.has("users")) {
            JsonArray usersJsonArray = jsonObject.getAsJsonArray("users");

            // A null favourites list counts as empty, so no user is marked as a favourite.
            ArrayList<String> favoritesFriends = AppPrefs.getFavorites(mainCtx);

            for (JsonElement userJE: usersJsonArray){

                userJE.getAsJsonObject().addProperty("netId",netId);
                userJE.getAsJsonObject().addProperty("my_uid",my_uid);

                User user = jdc.deserialize(userJE,User.class);
                // Whatever friend status the User deserializer set is overwritten here.
                user.setFriendStatus(User.FRIEND_IN_REQUEST);
                user.setFavorite(favoritesFriends != null && favoritesFriends.contains(user.getUid()));

                Event event = new Event();
                // Every request gets event type 3.
                event.setEventType(3);
                event.setNetworkId(netId);
                // Each event is dated with the moment of parsing, in seconds, so all events from
                // one reply share nearly the same date.
                event.setDate(System.currentTimeMillis() / 1000L);
                event.setTitle(mainCtx.getString(R.string.friend_request));
                event.setUser(user);

                eventsArrayList.add(event);
            }
        }


        FriendsRequestsResult friendsResult = new FriendsRequestsResult();


        // The server's count wins when present; otherwise the number of parsed events is used.
        if (jsonObject.has("count")){
            friendsResult.setCount(jsonObject.get("count").getAsInt());
        }else{
            friendsResult.setCount(eventsArrayList.size());
        }
        friendsResult.setEventList(eventsArrayList);

        return friendsResult;
    }
}
