/*
 * Decodes one page of the dialog list, together with the users it mentions, into a DialogResult.
 * The args object supplies the own uid, the requested count and offset, the network and the
 * account. These are stamped onto every dialog and user object before each goes back through the
 * Gson context, and users are also flagged against the stored favourites. Paging fields are then
 * derived from how many dialogs arrived compared with the request.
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
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.User;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DialogResultAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseDialogResult(je,type,jdc);
    }

    public DialogResult parseDialogResult(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        JsonObject jsonObject = je.getAsJsonObject();
        Context mainCtx = FlipsApp.getAppContext();
        JsonArray dialogsJsonArray = jsonObject.getAsJsonArray("dialogs");
        JsonArray usersJsonArray = jsonObject.getAsJsonArray("users");
        JsonObject argsObj = jsonObject.getAsJsonObject("args");
        String my_uid = argsObj.get("uid").getAsString();
        long requestCount = argsObj.get("count").getAsLong();
        long requestOffset = argsObj.get("offset").getAsLong();
        int netId = argsObj.get("netId").getAsInt();
        String accId = argsObj.get("accId").getAsString();

        ArrayList<Dialog> dialogArrayList = new ArrayList<Dialog>();
        for(JsonElement dialog: dialogsJsonArray){
            JsonObject dialogJsonObject = dialog.getAsJsonObject();
            dialogJsonObject.addProperty("netId",netId);
            dialogJsonObject.addProperty("accId",accId);
            dialogJsonObject.addProperty("uid",my_uid);
            // No null filtering happens here, so the list holds one entry per array element, in
            // server order.
            dialogArrayList.add((Dialog) jdc.deserialize(dialogJsonObject,Dialog.class));
        }
        ArrayList<User> usersArrayList = new ArrayList<User>();
        ArrayList<String> favoritesFriends = AppPrefs.getFavorites(mainCtx);
        for (JsonElement userJE:usersJsonArray){
            JsonObject userJsonObject = userJE.getAsJsonObject();
            String userId = userJsonObject.get("id").getAsString();
            // A null favourites list counts as empty, so every user then gets isFavorite false.
            boolean isFavorite = favoritesFriends != null && favoritesFriends.contains(userId);
            // The favourite flag is added as a JSON property before decoding, so the User
            // deserializer is what reads it.
            userJsonObject.addProperty("isFavorite",isFavorite);
            userJsonObject.addProperty("netId",netId);
            userJsonObject.addProperty("my_uid",my_uid);
            usersArrayList.add((User) jdc.deserialize(userJsonObject,User.class));
        }

        DialogResult dialogResult = new DialogResult();
        dialogResult.setNetworkId(netId);
        // The server's total count is stored, but it plays no part in hasMore below.
        dialogResult.setTotalCount(jsonObject.get("count").getAsLong());
        dialogResult.setDialogList(dialogArrayList);
        dialogResult.setUsersList(usersArrayList);
        // Example: offset 40 and 20 dialogs received give loadCount 60.
        dialogResult.setLoadCount(dialogArrayList.size() + requestOffset);
        // hasMore is true only for a full page: with 20 requested, 20 received gives true and 19
        // gives false.
        dialogResult.setHasMore(dialogArrayList.size() == requestCount);
        // The date comes from the final dialog in server order, since nothing is sorted here; an
        // empty page leaves it unset.
        if (dialogArrayList.size()>0)
            dialogResult.setLastDialogDate(dialogArrayList.get(dialogArrayList.size() - 1).getLastMessageDate());
        dialogResult.setRequestCount(requestCount);
        dialogResult.setRequestOffset(requestOffset);

        return dialogResult;
    }
}
