/*
 * Sends a "friends.add" request, read as an AddUserResult, that adds userId as a friend of the
 * account stored for netId.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.AddUserResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class FriendAddRequest extends WebSRequest<AddUserResult> {

	public FriendAddRequest(String userId, String text, int netId, Context context) {
		super(AddUserResult.class, "friends.add", buildParams(userId, text, netId, context));
	}

	private static Map<String, Object> buildParams(String userId, String text, int netId, Context context) {
		Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
		Map<String, Object> params = new HashMap<>();
		// The lookup must find an account for netId, because accId is read directly from it.
		params.put("accId", account.getAccId());
		params.put("userId", userId);
		return params;
	}
}
