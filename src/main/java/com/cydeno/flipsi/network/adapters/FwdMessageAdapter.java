/*
 * Converts a forwarded-message JSON object into a FwdMessage, with deserialize delegating straight
 * to parseFwdMessage. A key is built from the sender id and the date. That key is then stamped
 * onto each attachment object, along with netId and accId, before the Gson context deserializes
 * it, so each attachment stays linked to its parent.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.FwdMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class FwdMessageAdapter implements JsonDeserializer {

    @Override
    public FwdMessage deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        return parseFwdMessage(jsonElement, type, context);
    }

    public FwdMessage parseFwdMessage(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = jsonElement.getAsJsonObject();
        FwdMessage fwdMessage = new FwdMessage();
        // netId, accId, date and userId are read without has() checks, so a missing key fails the
        // parse; accId is only passed on to the attachments.
        int netId = object.get("netId").getAsInt();
        String accId = object.get("accId").getAsString();
        fwdMessage.setNetworkId(netId);
        long createDate = object.get("date").getAsLong();
        fwdMessage.setCreateTime(createDate);
        fwdMessage.setFromId(object.get("userId").getAsString());
        // Example: userId "42" and date 1500 give the key "42_1500". It must be set before the
        // loop, which reads it back.
        fwdMessage.setFmId(fwdMessage.getFromId() + "_" + createDate);

        if(object.has("body")){
            fwdMessage.setBody(object.get("body").getAsString());
        }

        if(object.has("attachments")) {
            JsonArray array = object.getAsJsonArray("attachments");
            Iterator<JsonElement> iterator = array.iterator();
            ArrayList<Attachment> attachments = new ArrayList<>();
            int index = 0;
            while (iterator.hasNext()) {
                JsonObject objectAtt = iterator.next().getAsJsonObject();
                objectAtt.addProperty("netId", netId);
                objectAtt.addProperty("accId", accId);
                objectAtt.addProperty("objId", fwdMessage.getFmId());

                Attachment att = context.deserialize(objectAtt, Attachment.class);
                // index is raised before use, so it counts from 1: a first attachment without an
                // id becomes "unknown_42_1500_1", and one with id "7" becomes "7_42_1500".
                index++;


                if(att.getAttId()!=null) {
                    att.setAttId(att.getAttId()+"_"+fwdMessage.getFmId());
                }else{
                    att.setAttId("unknown_"+ fwdMessage.getFmId()+"_"+index);
                }

                attachments.add(att);
            }
            fwdMessage.setAttachs(attachments);
        }

        return fwdMessage;
    }
}
