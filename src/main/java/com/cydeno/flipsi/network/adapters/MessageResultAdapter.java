/*
 * Parses one page of dialog history. Request values come from args, and each message gets netId
 * and accId and is deserialized through the Gson context, then tagged with the dialog id and the
 * group-chat flag. A Dialog for the stored account is built, and paging counts are computed. When
 * dialogId is "0", only the network id, dialog id, request count and offset are set; messages,
 * dialog and counts stay unset.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class MessageResultAdapter implements JsonDeserializer {


    @Override
    public MessageResult deserialize(JsonElement jsonElement, Type type,
                                     JsonDeserializationContext context) throws JsonParseException {
        return parseMessageResult(jsonElement, type, context);
    }

    public MessageResult parseMessageResult(JsonElement jsonElement, Type type,
                                            JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();


        JsonArray messages = object.getAsJsonArray("messages");

        JsonObject argsObject = object.getAsJsonObject("args");
        String accId = argsObject.get("accId").getAsString();
        boolean isGroupChat = argsObject.get("isGroupChat").getAsInt() == 1;

        long offset = argsObject.get("offset").getAsLong();
        long count = argsObject.get("count").getAsLong();
        int netId = argsObject.get("netId").getAsInt();
        String userId = argsObject.has("userId") ? argsObject.get("userId").getAsString() : null;

        // The stored account is looked up by netId via the application context. Only the non-"0"
        // branch reads it, to fill the Dialog's own user id and account id.
        Account account = AccountStorage.getInstance(FlipsApp.getAppContext()).getAccountByNetId(netId);

        long totalCount = object.get("count").getAsLong();

        String dialogId = object.get("dialogId").getAsString();

        MessageResult messageResult = new MessageResult();

        messageResult.setNetworkId(netId);
        messageResult.setWithId(dialogId);
        messageResult.setRequestCount(count);
        messageResult.setRequestOffset(offset);

        if(!dialogId.equals("0")) {


            ArrayList<Message> items = new ArrayList<>();

            Iterator<JsonElement> itemsIterator = messages.iterator();

            while (itemsIterator.hasNext()) {

                JsonObject itemObject = itemsIterator.next().getAsJsonObject();
                itemObject.addProperty("netId", netId);
                itemObject.addProperty("accId", accId);

                Message message = context.deserialize(itemObject, Message.class);
                message.setDialogId(dialogId);
                message.setGroupChat(isGroupChat);

                items.add(message);
            }

            messageResult.setMessages(items);

            Dialog dialog = new Dialog();
            dialog.setDialogId(dialogId);
            dialog.setMyId(account.getUid());
            dialog.setNetworkId(netId);
            dialog.setAccId(account.getAccId());
            dialog.setChat(isGroupChat);
            // kicked and unread are not read from this response and are set to -1 instead.
            dialog.setKicked(-1);
            dialog.setUnread(-1);
            // Only one-to-one dialogs record the peer userId from args; for group chats the users
            // field stays null.
            dialog.setUsersIds(!isGroupChat ? userId : null);

            messageResult.setDialog(dialog);
            messageResult.setTotalCount((int) totalCount);
            // Counts include the request offset. With offset 20, 20 items and total 50, loadCount
            // is 40 and hasMore is true. With offset 40, 10 items and total 50, loadCount is 50
            // and hasMore is false.
            messageResult.setLoadCount(items.size() + (int) offset);

            messageResult.setHasMore(((items.size() + offset) < totalCount));
        }

        return messageResult;
    }


}
