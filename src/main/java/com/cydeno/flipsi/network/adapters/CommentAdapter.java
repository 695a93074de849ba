/*
 * Builds a Comment from one comment JSON object and expects the caller to have added netId, accId
 * and objectId already. Flags arrive as integers, and only 1 counts as true. Each attachment
 * object is given the network id, account id and comment id, decoded through the Gson context as
 * an Attachment, and then given an id that is unique within this comment.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Comment;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CommentAdapter implements JsonDeserializer {

    @Override
    public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        return parseComment(je,type,jdc);
    }

    public Comment parseComment(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {

        JsonObject jsonObject = je.getAsJsonObject();
        Comment comment = new Comment();
        comment.setCid(jsonObject.get("id").getAsString());

        int netId = jsonObject.get("netId").getAsInt();
        String mainAccId = jsonObject.get("accId").getAsString();

        comment.setNetworkId(netId);
        comment.setObjectId(jsonObject.get("objectId").getAsString());
        comment.setAuthor(jsonObject.get("author").getAsString());

        if (jsonObject.has("body"))
            comment.setBody(jsonObject.get("body").getAsString());

        // date is required and read as a long; a missing key fails the whole comment.
        comment.setDate(jsonObject.get("date").getAsLong());

        // Each optional flag is set only when its key exists; otherwise the Comment keeps its own
        // default.
        if (jsonObject.has("liked"))
            comment.setLiked(jsonObject.get("liked").getAsInt() == 1);
        if (jsonObject.has("likes"))
            comment.setLikes(jsonObject.get("likes").getAsInt());
        if (jsonObject.has("canLike"))
            comment.setCanLike(jsonObject.get("canLike").getAsInt() == 1);
        if (jsonObject.has("canEdit"))
            comment.setCanEdit(jsonObject.get("canEdit").getAsInt() == 1);

        if(jsonObject.has("attachments")){
            JsonArray attJsonArray = jsonObject.getAsJsonArray("attachments");
            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
            int unknownAttCount = 0;
            for (JsonElement att:attJsonArray){
                JsonObject attJsonObject = att.getAsJsonObject();
                // The raw attachment JSON has none of these keys, so they are added to the
                // attachment object in place before the context decodes it; the comment id goes
                // under objId.
                attJsonObject.addProperty("netId",netId);
                attJsonObject.addProperty("accId",mainAccId);
                attJsonObject.addProperty("objId",comment.getCid());
                Attachment attachment = jdc.deserialize(attJsonObject,Attachment.class);
                // The counter rises for every attachment, not only for those without an id, so
                // unnamed ones are numbered by position. For comment c7, a second attachment
                // without an id becomes unknown_c7_2, while one with id a1 becomes a1_c7.
                unknownAttCount++;
                if(attachment.getAttId()!=null){
                    attachment.setAttId(attachment.getAttId()+"_"+comment.getCid());
                }else{
                    attachment.setAttId("unknown_"+comment.getCid()+"_"+unknownAttCount);
                }
                attachments.add(attachment);
            }
            comment.setAttachs(attachments);
        }

        return comment;
    }
}
