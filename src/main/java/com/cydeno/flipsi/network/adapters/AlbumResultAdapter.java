/*
 * Turns a paged album list response into an AlbumResult. Paging inputs ("count", "offset",
 * "netId") come from the "args" object, the server total from the top-level "count", and each
 * entry of "albums" is deserialized as an Album after "netId" is written into it. The albums are
 * then sorted with Album.sortAlbums, and paging state is derived from the returned count.
 */
package com.cydeno.flipsi.network.adapters;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

public class AlbumResultAdapter implements JsonDeserializer {
	@Override
	public Object deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return parseAlbumResult(json, typeOfT, context);
	}

	public AlbumResult parseAlbumResult(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		LogUtils.log("AlbumResultAdapter deserialize1 " + json);
		JsonObject jsonObject = json.getAsJsonObject();
		
		JsonObject myObject  = jsonObject.getAsJsonObject("args");
		String accId = myObject.get("accId").getAsString();
		long count = myObject.get("count").getAsLong();
		long offset = myObject.get("offset").getAsLong();
		int netId = myObject.get("netId").getAsInt();
		
			
		// Top-level "count" is the server's total, distinct from "args.count", which is the page
		// size that was asked for.
		long totalCount = jsonObject.get("count").getAsLong();
		JsonArray photosRaw = jsonObject.getAsJsonArray("albums");
		
		ArrayList<Album> albums = new ArrayList<Album>();
		for (JsonElement element : photosRaw) {
			JsonObject objectItem = element.getAsJsonObject();
			// AlbumGsonAdapter's non-"args" branch needs this injected "netId" to parse.
			objectItem.addProperty("netId", netId);
			albums.add( (Album) context.deserialize(objectItem, Album.class));
		}
		LogUtils.log("AlbumResultAdapter deserialize2 " + albums.size());
		Album.sortAlbums(albums);
		
		AlbumResult result = new AlbumResult();
		result.setAlbumList(albums);
		result.setNetworkId(netId);
		// A full page signals more may follow: asking for 20 and getting 20 gives true, getting 15
		// gives false. With offset 40 and 20 returned, the load count is 60.
		result.setHasMore(albums.size() == count);
		result.setLoadCount(albums.size() + offset);
		result.setTotalCount(totalCount);

		// The last date is read after sorting, so it reflects the sorted order; an empty page
		// leaves it unset.
		if (albums.size() > 0)
			result.setLastAlbumDate(albums.get(albums.size()-1).getCreateDate());
		
		return result;
	}

}
