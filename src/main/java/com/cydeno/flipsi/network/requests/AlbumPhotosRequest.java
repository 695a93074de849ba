/*
 * Builds a "photos.get" request, parsed into an Album, for the stored account that matches netId.
 * One constructor asks for an album's photos and the other for objects named by an id string. Both
 * go through one builder that fills in the account's accId and uid.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AlbumPhotosRequest extends WebSRequest<Album> {

	public AlbumPhotosRequest(
			String aid, int netId, long count, long offset, Context context) {
		super(Album.class, "photos.get", buildParams(aid, null, netId, count, offset, context));
	}

	public AlbumPhotosRequest(String ids, int netId, Context context) {
		super(Album.class, "photos.get", buildParams(null, ids, netId, 0L, 0L, context));
	}

	private static Map<String, Object> buildParams(
			String aid, String ids, int netId, long count, long offset, Context context) {
		// getAccountByNetId must return an account here, because its accId and uid are read
		// without a null check.
		Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
		Map<String, Object> params = new HashMap<>();
		params.put("accId", account.getAccId());
		params.put("netId", netId);
		params.put("uid", account.getUid());
		// albumId takes priority over ids. When an album is given, the count sent is fixed at
		// 1000.
		if (aid != null) {
			params.put("albumId", aid);
			params.put("count", 1000);
		} else if (ids != null) {
			// The single id string is wrapped in a one-element list and sent as JSON, so a one-id
			// input becomes a JSON array holding that one string.
			ArrayList<String> idsList = new ArrayList<>();
			idsList.add(ids);
			params.put("objectIds", new Gson().toJson(idsList));
		}
		return params;
	}
}
