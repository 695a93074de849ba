/*
 * Turns one wall reply JSON object into a WallReply, following the same pattern as the wall post
 * parser. "netId" and "accId" are required inputs; a reply without "id" keeps only those values
 * and gets the id "deleted_2". Otherwise core fields are read, integer flags become booleans by
 * comparing with 1, optional reply target ids are copied as strings, and attachments are delegated
 * to the context with network and account injected and their ids suffixed with the reply id.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.WallReply;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class WallReplyGsonAdapter implements JsonDeserializer {
	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseWallReply(json, typeOfT, context);
	}

	public WallReply parseWallReply(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonObject jsonObject = json.getAsJsonObject();
		WallReply wallReply = new WallReply();

		// Read before the "id" check, so a deleted reply still needs both fields present.
		int netId = jsonObject.get("netId").getAsInt();
		String accId = jsonObject.get("accId").getAsString();

		wallReply.setNetworkId(netId);
		wallReply.setAccountId(accId);

		// "id", "author", "date" and either "ownerGroup" or "owner" are required here; everything
		// else is optional.
		if (jsonObject.has("id")) {
			wallReply.setWrid(jsonObject.get("id").getAsString());
			if (jsonObject.has("ownerGroup")) {
				wallReply.setOwner(jsonObject.get("ownerGroup").getAsString());
				wallReply.setGroup(true);
			} else {
				wallReply.setOwner(jsonObject.get("owner").getAsString());
			}
			wallReply.setAuthor(jsonObject.get("author").getAsString());
			if (jsonObject.has("post"))
				wallReply.setPost(jsonObject.get("post").getAsString());
			wallReply.setDate(jsonObject.get("date").getAsLong());
			if (jsonObject.has("body"))
				wallReply.setBody(jsonObject.get("body").getAsString());
			if (jsonObject.has("likes"))
				wallReply.setLikes(jsonObject.get("likes").getAsInt());
			if (jsonObject.has("liked")) {
				int liked = jsonObject.get("liked").getAsInt();
				wallReply.setLiked(liked == 1);
			}
			if (jsonObject.has("canLike")) {
				int canLike = jsonObject.get("canLike").getAsInt();
				wallReply.setCanLike(canLike == 1);
			}
			if (jsonObject.has("canEdit")) {
				int canEdit = jsonObject.get("canEdit").getAsInt();
				wallReply.setCanEdit(canEdit == 1);
			}
			if (jsonObject.has("replyTo"))
				wallReply.setReplyTo(jsonObject.get("replyTo").getAsString());
			if (jsonObject.has("replyToGroup"))
				wallReply.setReplyToGroup(jsonObject.get("replyToGroup").getAsString());
			if (jsonObject.has("replyToComment"))
				wallReply.setReplyToComment(jsonObject.get("replyToComment").getAsString());
			if (jsonObject.has("attachments")) {
				JsonArray attachments = jsonObject.getAsJsonArray("attachments");

				int cnt = 0;
				
				ArrayList<Attachment> attList = new ArrayList<Attachment>();
				for (JsonElement element : attachments) {
					JsonObject attachmentItem = element.getAsJsonObject();
					// Unlike wall post attachments, these get no "objId"; AttachmentGsonAdapter
					// needs only "netId" and "accId".
					attachmentItem.addProperty("netId", netId);
					attachmentItem.addProperty("accId", accId);
					Attachment attachment = context.deserialize(attachmentItem, Attachment.class);
					cnt++;
					// The reply id suffix keeps ids distinct across replies: attachment "5" on
					// reply "42" becomes "5_42", and a second attachment with no id becomes
					// "unknown_42_2".
					if (attachment.getAttId() != null)
						attachment.setAttId(attachment.getAttId() + "_" + wallReply.getWrid());
					else
						attachment.setAttId("unknown_" + wallReply.getWrid() + "_" + cnt);
					
					attList.add(attachment);
				}
				
				wallReply.setAttachs(attList);
			}
		} else
			wallReply.setWrid("deleted_2");
		return wallReply;
	}

}
