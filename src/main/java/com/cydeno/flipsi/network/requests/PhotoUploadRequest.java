/*
 * Builds a "photos.upload" call, read as a Result, that sends local photo files to one destination
 * for the account stored for netId. The UploadTarget decides which key carries the destination id.
 * The attachments become a JSON list of absolute file paths.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PhotoUploadRequest extends WebSRequest<Result> {

	public PhotoUploadRequest(
			int netId, ArrayList<Attachment> attachments, String id, UploadTarget target, Context context) {
		super(Result.class, "photos.upload", buildParams(netId, attachments, id, target, context));
	}

	private static Map<String, Object> buildParams(
			int netId, ArrayList<Attachment> attachments, String id, UploadTarget target, Context context) {
		Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
		Map<String, Object> params = new HashMap<>();
		params.put("accId", account.getAccId());
		String type;
		// Each target maps to one key; for example, DIALOG sends the id as dialogId. A null target
		// makes the switch throw a NullPointerException before any key is chosen.
		switch (target) {
			case ALBUM:
				type = "albumId";
				break;
			case WALL_USER:
				type = "wallUserId";
				break;
			case WALL_GROUP:
				type = "wallGroupId";
				break;
			case DIALOG:
				type = "dialogId";
				break;
			default:
				throw new IllegalArgumentException("Invalid target type " + target);
		}
		params.put(type, id);
		ArrayList<String> paths = new ArrayList<>();
		// Every attachment must have a photo with an attach file. The paths keep the same order as
		// the attachments.
		for (Attachment att : attachments) {
			paths.add(att.getPhoto().getAttachFile().getAbsolutePath());
		}
		params.put("files", new Gson().toJson(paths));

		return params;
	}

	/**
	 * Upload destinations; each value corresponds to one id key in buildParams.
	 */
	public enum UploadTarget {
		ALBUM, WALL_USER, WALL_GROUP, DIALOG
	}
}
