/*
 * Converts one JSON album into an Album, accepting two shapes. If an "args" wrapper is present,
 * the object is a photo listing: the album id and network come from "args", the size from the
 * top-level "count", and each entry of "photos" becomes a Photo. Otherwise the object is a single
 * album description carrying its own "netId", id, owner, size and optional metadata, plus optional
 * "thumbs" photos. In both shapes each photo object gets the album's netId added before it is
 * passed back to the Gson context, so the Photo deserializer can read it.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.utils.LogUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AlbumGsonAdapter implements JsonDeserializer {
	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseAlbum(json, typeOfT, context);
	}

	public Album parseAlbum(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		LogUtils.log("AlbumGsonAdapter deserialize " + json);
		JsonObject jsonObject = json.getAsJsonObject();
		Album album = new Album();
		
		// The "args" branch fills only id, network, size and photos; owner, title, dates and
		// privacy stay at whatever Album's constructor gives them.
		if (jsonObject.has("args")){
			JsonObject jsArgs  = jsonObject.getAsJsonObject("args");
			String accId = jsArgs.get("accId").getAsString();
			int netId = jsArgs.get("netId").getAsInt();
			// A listing without "albumId" still yields an album, with the id "NO_ID", while
			// "accId", "netId", "count" and "photos" are required and a missing one throws.
			String albumId = jsArgs.has("albumId") ? jsArgs.get("albumId").getAsString() : "NO_ID";
			
			album.setAid(albumId);
			album.setNetworkId(netId);
			album.setSize(jsonObject.get("count").getAsInt());
			
			JsonArray photosRaw = jsonObject.getAsJsonArray("photos");
			
			ArrayList<Photo> photos = new ArrayList<Photo>();
			for (JsonElement element : photosRaw) {
				JsonObject objectItem = element.getAsJsonObject();
				// This writes into the caller's JSON tree in place, so the same photo element
				// carries "netId" afterwards too.
				objectItem.addProperty("netId", netId);
				photos.add( (Photo) context.deserialize(objectItem, Photo.class));
			}
			
			album.setPhotoList(photos);
		} else {
			// In this shape "netId" must already be inside the album object; AlbumResultAdapter
			// adds it to each album before delegating here.
			int netId = jsonObject.get("netId").getAsInt();
			album.setNetworkId(netId);
			
			if (jsonObject.has("thumbs")){
				JsonArray thumbs = jsonObject.getAsJsonArray("thumbs");
				ArrayList<Photo> photos = new ArrayList<Photo>();
				for (JsonElement element : thumbs) {
					JsonObject objectItem = element.getAsJsonObject();
					objectItem.addProperty("netId", netId);
					photos.add( (Photo) context.deserialize(objectItem, Photo.class) );
				}
				album.setPhotoList(photos);
			}

			
			// "id", "size" and either "ownerGroup" or "owner" are required here; an owner taken
			// from "ownerGroup" also marks the album as a group album.
			album.setAid(jsonObject.get("id").getAsString());
			if (jsonObject.has("ownerGroup")) {
				album.setOwner(jsonObject.get("ownerGroup").getAsString());
				album.setGroup(true);
			} else
				album.setOwner(jsonObject.get("owner").getAsString());
			
			album.setSize(jsonObject.get("size").getAsInt());
			if (jsonObject.has("title"))
				album.setTitle(jsonObject.get("title").getAsString());
			if (jsonObject.has("description"))
				album.setDescription(jsonObject.get("description").getAsString());
			
			// A missing timestamp becomes 0 rather than leaving the field unset.
			album.setCreateDate( (jsonObject.has("created") ? jsonObject.get("created").getAsLong() : 0l) );
			album.setUpdateDate( (jsonObject.has("updated") ? jsonObject.get("updated").getAsLong() : 0l) );
			
			if (jsonObject.has("privacy"))
				album.setPrivacy(jsonObject.get("privacy").getAsInt());
			if (jsonObject.has("commentPrivacy"))
				album.setCommentPrivacy(jsonObject.get("commentPrivacy").getAsInt());
			// Only the integer 1 means uploads are allowed; 0 or any other number gives false.
			if (jsonObject.has("canUpload"))
				album.setCanUpload( jsonObject.get("canUpload").getAsInt() == 1 );
		}
		

		return album;
	}

}
