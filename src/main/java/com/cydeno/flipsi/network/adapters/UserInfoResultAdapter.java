/*
 * Gson deserializer that turns a user-info response into a UserInfoResult holding either a list of
 * users or a single user. It reads netId and my_uid from the required "args" object and writes
 * them into each user object, because UserAdapter requires both. It then calls context.deserialize
 * so Gson applies its User deserializer. Each user's favorite flag is then replaced by the value
 * stored in AppPrefs.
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
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.network.results.UserInfoResult;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UserInfoResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseUserInfoResult(json, typeOfT, context);
    }

    public UserInfoResult parseUserInfoResult(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        LogUtils.log("UserInfoResultAdapter deserialize1 " + json);
        final JsonObject jsonObj = json.getAsJsonObject();
        final Context appContext = FlipsApp.getAppContext();
        // "args" must be present, or the following get calls throw.
        final JsonObject argsObj = jsonObj.getAsJsonObject("args");
        // read but not used
        argsObj.get("accId").getAsString();

        final String myUid = argsObj.get("my_uid").getAsString();
        final int netId = argsObj.get("netId").getAsInt();

        final UserInfoResult result = new UserInfoResult();
        // Three shapes are accepted, checked in order: a "response" array, a "users" array, or the
        // object itself as one user. If both arrays are present, only "response" is used.
        if (jsonObj.has("response")) {
            final JsonArray usersArray = jsonObj.getAsJsonArray("response");
            final ArrayList<User> users = new ArrayList<User>();
            for (JsonElement element : usersArray) {
                final JsonObject userObj =  element.getAsJsonObject();
                // addProperty changes the input tree in place, so the caller's JSON gains these
                // keys.
                userObj.addProperty("netId", netId);
                userObj.addProperty("my_uid", myUid);
                User user = context.deserialize(userObj, User.class);
                // This overrides any isFavorite value from the JSON with the locally stored flag.
                user.setFavorite(AppPrefs.isFavorite(user.getUid(), appContext));
                users.add(user);
            }
            result.setUsers(users);
        } else if (jsonObj.has("users")) {
            final JsonArray usersArray = jsonObj.getAsJsonArray("users");
            final ArrayList<User> users = new ArrayList<User>();
            for (JsonElement element : usersArray) {
                final JsonObject userObj =  element.getAsJsonObject();
                userObj.addProperty("netId", netId);
                userObj.addProperty("my_uid", myUid);
                User user = context.deserialize(userObj, User.class);
                user.setFavorite(AppPrefs.isFavorite(user.getUid(), appContext));
                users.add(user);
            }
            result.setUsers(users);
        } else {
            // In the single-user branch the whole object is passed on, including its "args" key,
            // so UserAdapter's args check passes and it builds DetailInfo.
            jsonObj.addProperty("netId", netId);
            jsonObj.addProperty("my_uid", myUid);
            User user = context.deserialize(jsonObj, User.class);
            user.setFavorite(AppPrefs.isFavorite(user.getUid(), appContext));
            result.setUser(user);
        }
        return result;
    }
}
