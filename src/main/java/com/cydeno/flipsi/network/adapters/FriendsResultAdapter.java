/*
 * Decodes a page of some user's friend list into a FriendsResult. It compares the requested userId
 * with the uid of the stored account for the same network to tell whether the list is the own one.
 * It then decodes each user through the Gson context with the network id and that userId added,
 * and marks favourites from the stored preferences. For the own list only, users with unknown
 * status are promoted to friends.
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
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FriendsResultAdapter implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseFriendsResult(je, type, jdc);
    }

    public FriendsResult parseFriendsResult(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        JsonObject jsonObject = je.getAsJsonObject();

        JsonArray usersJsonArray = jsonObject.getAsJsonArray("users");
        JsonObject arguments = jsonObject.getAsJsonObject("args");
        // The value is read and discarded, so it only makes parsing fail when accId is missing.
        arguments.get("accId").getAsString();
        String userId = arguments.get("userId").getAsString();
        int netId = arguments.get("netId").getAsInt();

        Context mContext = FlipsApp.getAppContext();
        // getAccountByNetId must return an account for netId. Viewing another user's list makes
        // the ids differ, so isMyFriends is false.
        boolean isMyFriends = userId.equals(AccountStorage.getInstance(mContext).getAccountByNetId(netId).getUid());


        ArrayList<User> userArrayList= new ArrayList<User>();

        ArrayList<String> favoritesFriends = AppPrefs.getFavorites(mContext);

        for (JsonElement userJsonElement : usersJsonArray) {
            userJsonElement.getAsJsonObject().addProperty("netId", netId);
            // The key is my_uid, but the value is the requested userId, which is the owner of the
            // list and not necessarily the signed-in user.
            userJsonElement.getAsJsonObject().addProperty("my_uid", userId);
            User user = jdc.deserialize(userJsonElement, User.class);
            // A null favourites list counts as empty, so no user is marked as a favourite.
            user.setFavorite(favoritesFriends != null && favoritesFriends.contains(user.getUid()));
            // Only the UNKNOWN status is changed; any status the User deserializer already set
            // stays.
            if (isMyFriends && user.getFriendStatus()==User.UNKNOWN){
                user.setFriendStatus(User.IS_FRIEND);
            }

            userArrayList.add(user);
        }

        FriendsResult friendsListResult = new FriendsResult();
        friendsListResult.setNetworkId(netId);
        friendsListResult.setFriendsList(userArrayList);
        // count is read with getAsInt and widened to long; without it, the page size is used, so
        // 30 users and no count give 30.
        long totalCount = jsonObject.has("count") ? jsonObject.get("count").getAsInt() : userArrayList.size();
        friendsListResult.setTotalCount(totalCount);
        return friendsListResult;
    }
}
