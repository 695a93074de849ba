/*
 * Builds an Attachment from one attachment JSON object by reading its integer "type" and handing
 * the same object to the Gson context as the matching model class. The parsed object is stored in
 * the Attachment slot for that kind, and its own id becomes the attachment id. "netId" and "accId"
 * are required alongside "type"; the wall post and wall reply adapters inject both into each
 * attachment before delegating here. A non-object element, or a type no case handles, gives an
 * Attachment without a typed payload.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Geo;
import com.cydeno.flipsi.objects.Gift;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.objects.WallReply;
import com.cydeno.flipsi.utils.LogUtils;

public class AttachmentGsonAdapter implements JsonDeserializer {
	@Override
	public Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		return parseAttachment(json, typeOfT, context);
	}

	public Attachment parseAttachment(JsonElement json,
			java.lang.reflect.Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		LogUtils.log("AttachmentGsonAdapter deserialize " + json);
		Attachment attachment = new Attachment();

		// For a JSON array, primitive or null, nothing is read and the returned Attachment has no
		// type, network, account or id set.
		if (json.isJsonObject()) {
			JsonObject jsonObject = json.getAsJsonObject();			
			
			int type = jsonObject.get("type").getAsInt();
			attachment.setType(type);
			attachment.setNetId( jsonObject.get("netId").getAsInt());
			attachment.setAccId( jsonObject.get("accId").getAsString());
			
			// A type matching no case leaves the attachment id null; the wall post and wall reply
			// adapters then give such attachments a generated "unknown_..." id.
			switch (type) {
			case Attachment.TYPE_WALL: // wall post
				// The whole attachment object, including "type", "netId" and "accId", is passed
				// on, so each sub-deserializer sees the injected fields as well.
				WallPost wallPost = context.deserialize(jsonObject, WallPost.class);
				attachment.setWallPost(wallPost);
				attachment.setAttId(wallPost.getWpid());
				break;
			case Attachment.TYPE_WALLREPLY: // wall reply
				WallReply wallReply = context.deserialize(jsonObject, WallReply.class);
				attachment.setWallReply(wallReply);
				attachment.setAttId(wallReply.getWrid());
				break;
			case Attachment.TYPE_PHOTO: // photo
				Photo photo = context.deserialize(jsonObject, Photo.class);
				attachment.setPhoto(photo);
				attachment.setAttId(photo.getPid());
				break;
			case Attachment.TYPE_AUDIO: // audio
				Audio audio = context.deserialize(jsonObject, Audio.class);
				attachment.setAudio(audio);
				attachment.setAttId(audio.getAid());
				break;
			case Attachment.TYPE_VIDEO: // video
				Video video = context.deserialize(jsonObject, Video.class);
				attachment.setVideo(video);
				attachment.setAttId(video.getVid());
				break;
			case Attachment.TYPE_GEO: // geo
				Geo geo = context.deserialize(jsonObject, Geo.class);
				attachment.setGeo(geo);
				attachment.setAttId(geo.getGid());
				break;
			case Attachment.TYPE_FWD: // forwarded message
				FwdMessage fwdMessage = context.deserialize(jsonObject, FwdMessage.class);
				attachment.setFwdMsg(fwdMessage);
				attachment.setAttId(fwdMessage.getFmId());
				break;
			case Attachment.TYPE_LINK: // link
				Link link = context.deserialize(jsonObject, Link.class);
				attachment.setLink(link);
				attachment.setAttId(link.getLid());
				break;
			case Attachment.TYPE_DOC: // document
				Document doc = context.deserialize(jsonObject, Document.class);
				attachment.setDoc(doc);
				attachment.setAttId(doc.getDid());
				break;
			case Attachment.TYPE_STICKER: // sticker
			// Both sticker kinds fall through to one branch and are stored the same way; only the
			// stored type value tells them apart.
			case Attachment.TYPE_FLIPSI_STICKER:
				Sticker sticker = context.deserialize(jsonObject,Sticker.class);
				attachment.setSticker(sticker);
				attachment.setAttId(sticker.getSid());
				break;
			case Attachment.TYPE_GIFT: // gift
				Gift gift = context.deserialize(jsonObject, Gift.class);
				attachment.setGift(gift);
				attachment.setAttId(gift.getGid());
				break;
			}
		}

		return attachment;
	}

}
