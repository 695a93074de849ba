/*
 * Sends a "users.watchOnlinePhones" call, read as a FriendsResult, that lists phone numbers for
 * the account stored for netId.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OnlinePhonesRequest extends WebSRequest<FriendsResult> {

	public OnlinePhonesRequest(Collection<String> phones, int netId, Context context) {
		super(FriendsResult.class, "users.watchOnlinePhones", buildParams(phones, netId, context));
	}

	private static Map<String, Object> buildParams(Collection<String> phones, int netId, Context context) {
		Account acc = AccountStorage.getInstance(context).getAccountByNetId(netId);
		Map<String, Object> params = new HashMap<>();
		params.put("accId", acc.getAccId());
		params.put("userId", acc.getUid());
		params.put("netId", netId);
		// The phone collection is sent as a JSON array string. A collection of two numbers becomes
		// a two-element array, and an empty one becomes [].
		params.put("phones", new Gson().toJson(phones));
		return params;
	}
}
