/*
 * Turns one message JSON object into a Message. Required ids, the out flag, unread and date are
 * read first, then the optional body, geo, system details and attachments. A system message's
 * timestamp is adjusted before it is stored. Each attachment object receives netId, accId and the
 * message id before the Gson context deserializes it, and its id is then made unique per message.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Message;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class MessageAdapter implements JsonDeserializer {


    @Override
    public Message deserialize(JsonElement jsonElement, Type type,
                               JsonDeserializationContext context) throws JsonParseException {
        return parseMessage(jsonElement, type, context);
    }

    public Message parseMessage(JsonElement jsonElement, Type type,
                                JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        Message message = new Message();
        message.setId(object.get("id").getAsString());
        int netId = object.get("netId").getAsInt();
        String accId = object.get("accId").getAsString();
        message.setNetworkId(netId);
        message.setAccId(accId);
        message.setFromId(object.get("userId").getAsString());
        message.setOutbox(object.get("out").getAsInt() == 1 ? true : false);
        if (object.has("body")) {
            message.setBody(object.get("body").getAsString());
        }

        // 2 = unread, 3 = read
        message.setState(object.get("unread").getAsInt() == 1 ? Message.STATE_DELIVERED : Message.STATE_READ);

        if(object.has("geo")){
            // geo holds latitude then longitude separated by a space, and both are kept as
            // strings: "55.7 37.6" sets lat "55.7" and lon "37.6".
            String[] geo = object.get("geo").getAsString().split(" ");
            message.setLat(geo[0]);
            message.setLon(geo[1]);
        }

        // The date is read into a local first because the system branch may change it; it is
        // stored only after that branch.
        long createDate = object.get("date").getAsLong();

        // The system.* values are flat dotted keys, read only when system exists, so they are
        // ignored on ordinary messages.
        if(object.has("system")){
            message.setSystem(object.get("system").getAsInt());

            if(object.has("system.title")){
                message.setSystemTitle(object.get("system.title").getAsString());
            }

            if(object.has("system.userId")){
                message.setSystemUserId(object.get("system.userId").getAsString());
            }

            if(object.has("system.userEmail")){
                message.setSystemUserEmail(object.get("system.userEmail").getAsString());
            }

            // system messages get a timestamp one unit earlier
            createDate = createDate - 1l;
        }

        // Example: a system message dated 1500 is stored with create time 1499, while an ordinary
        // message keeps 1500.
        message.setCreateTime(createDate);

        if(object.has("attachments")){

            JsonArray array = object.getAsJsonArray("attachments");
            Iterator<JsonElement> iterator = array.iterator();
            ArrayList<Attachment> attachments = new ArrayList<>();
            int index = 0;
            while (iterator.hasNext()){
                JsonObject objectAtt = iterator.next().getAsJsonObject();
                objectAtt.addProperty("netId", netId);
                objectAtt.addProperty("objId", message.getId());
                objectAtt.addProperty("accId", accId);

                Attachment att = context.deserialize(objectAtt, Attachment.class);
                // index is raised before use, so it counts from 1: for message "m9" the first
                // attachment without an id becomes "unknown_m9_1", and one with id "a3" becomes
                // "a3_m9". The same attachment id in two messages therefore gives two distinct
                // ids.
                index++;

                if(att.getAttId()!=null) {
                    att.setAttId(att.getAttId()+"_"+message.getId());
                }else{
                    att.setAttId("unknown_"+message.getId()+"_"+index);
                }

                attachments.add(att);
            }
            message.setAttachs(attachments);
        }

        return message;
    }
}
