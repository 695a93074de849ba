/*
 * Creates a chat with the given peers through "messages.createChat", reading the reply as a Result
 * and sending as the account stored for netId.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatCreateRequest extends WebSRequest<Result> {
	public ChatCreateRequest(ArrayList<String> peers, String title, String message, int netId, Context context) {
		super(Result.class, "messages.createChat", buildParams(peers, title, message, netId, context));
	}

	private static Map<String, Object> buildParams(ArrayList<String> peers, String title, String message, int netId, Context context) {
		Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
		Map<String, Object> params = new HashMap<>();
		// If no account is stored for netId, the map comes back empty and the request is built
		// with no parameters at all.
		if (account != null) {
			params.put("accId", account.getAccId());
			params.put("netId", account.getNetworkId());
			// peers goes into the map as the list object itself, while other requests here
			// JSON-encode their id lists. title and message are optional and left out when null.
			params.put("userIds", peers);
			if (title != null)
				params.put("title", title);
			if (message != null)
				params.put("message", message);
		}
		return params;
	}

}
