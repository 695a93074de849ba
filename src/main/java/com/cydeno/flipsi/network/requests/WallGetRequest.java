/*
 * Requests a user's wall through "wall.get", read as a WallPostResult, identifying the caller by
 * the Account passed in; no storage lookup is made.
 */
package com.cydeno.flipsi.network.requests;

import com.cydeno.flipsi.network.results.WallPostResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class WallGetRequest extends WebSRequest<WallPostResult> {

	public WallGetRequest(String userId, Account account) {
		super(WallPostResult.class, "wall.get", buildParams(userId, account));
	}

	private static Map<String, Object> buildParams(String uid, Account account) {
		Map<String, Object> params = new HashMap<>();
		// The wall owner's id goes under objectId, while the caller's own uid goes under my_uid.
		params.put("objectId", uid);
		params.put("accId", account.getAccId());
		params.put("my_uid", account.getUid());
		params.put("netId", account.getNetworkId());
		return params;
	}

}
