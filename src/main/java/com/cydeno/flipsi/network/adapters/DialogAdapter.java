/*
 * Builds a Dialog from one conversation object and relies on the caller to have added netId, accId
 * and uid. Member ids are joined into a comma-separated string, and the own uid is appended for
 * group chats the user has not been removed from. The lastMessage object receives the network and
 * account ids, is decoded through the Gson context as a Message, and is then linked back to the
 * dialog, whose last-message date is copied from it.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;

public class DialogAdapter implements JsonDeserializer {
    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseDialog(je, type, jdc);
    }

    public Dialog parseDialog(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException{
        LogUtils.log("DialogGsonAdapter deserialize "+je.toString());

        JsonObject jsonObject = je.getAsJsonObject();
        Dialog dialog = new Dialog();
        int netId =  jsonObject.get("netId").getAsInt();
        String accId = jsonObject.get("accId").getAsString();
        dialog.setNetworkId(netId);
        dialog.setAccId(accId);
        dialog.setDialogId(jsonObject.get("id").getAsString());
        // group is required, and only the value 1 makes the dialog a chat.
        dialog.setChat(jsonObject.get("group").getAsInt() ==1);
        if (jsonObject.has("unread"))
            dialog.setUnread(jsonObject.get("unread").getAsInt());
        String my_uid = jsonObject.get("uid").getAsString();
        dialog.setMyId(my_uid);

        int kicked = 0;
        // The dotted key is looked up literally as one key name, not as a nested path; when it is
        // missing, kicked stays 0.
        if (jsonObject.has("system.kicked"))
            kicked = jsonObject.get("system.kicked").getAsInt();
        dialog.setKicked(kicked);

        StringBuilder usersIdBuilder = new StringBuilder();
        JsonArray usersIds =  jsonObject.getAsJsonArray("users");
        // The index check puts a comma between ids but not after the last one, so users [5, 9]
        // give 5,9.
        int index = 0;
        for(JsonElement userId : usersIds){
            String strUid = userId.getAsString();
            usersIdBuilder.append(strUid);
            if (index!=usersIds.size() - 1){
                usersIdBuilder.append(",");
            }
            index++;
        }

        //Добавляем свой id в участники чата, если нас не исключили
        if (dialog.isChat() && dialog.isKicked()==0 && !("," + usersIdBuilder.toString() + ",").contains("," + my_uid + ",")){
            usersIdBuilder.append(",");
            usersIdBuilder.append(my_uid);
        }

        dialog.setUsersIds(usersIdBuilder.toString());

        // title is ignored for one-to-one dialogs, even when present.
        if (jsonObject.has("title") && dialog.isChat())
            dialog.setNameChat(jsonObject.get("title").getAsString());

        if (jsonObject.has("adminId"))
            dialog.setAdminId(jsonObject.get("adminId").getAsString());

        // lastMessage is required and is modified in place before decoding.
        JsonObject lastMessageJsonObj = jsonObject.getAsJsonObject("lastMessage");
        lastMessageJsonObj.addProperty("netId",netId);
        lastMessageJsonObj.addProperty("accId",accId);
        Message message =  jdc.deserialize(lastMessageJsonObj, Message.class);
        // Outgoing messages get the own uid as sender; incoming ones keep whatever the Message
        // deserializer set.
        if (message.isOutbox())
            message.setFromId(my_uid);
        message.setGroupChat(dialog.isChat());
        message.setDialogId(dialog.getDialogId());
        dialog.setLastMessage(message);
        dialog.setLastMessageDate(message.getCreateTime());

        return dialog;
    }
}
