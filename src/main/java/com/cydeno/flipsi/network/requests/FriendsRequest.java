/*
 * Lists friends through "friends.get", read as FriendsResult, for either a passed Account or, in
 * the deprecated form, the account stored for netId. The builder resolves the account first. It
 * then lists the friends of the given id, or of the account owner when no id is given.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class FriendsRequest extends WebSRequest<FriendsResult> {

	@Deprecated
	public FriendsRequest(int netId, Context context) {
		super(FriendsResult.class, "friends.get", buildParams(netId, null, null, context));
	}

	public FriendsRequest(String id, Account acc) {
		// With a non-null acc, the netId 0 and the null Context are never read.
		super(FriendsResult.class, "friends.get", buildParams(0, id, acc, null));
	}

	public FriendsRequest(Account acc) {
		super(FriendsResult.class, "friends.get", buildParams(0, null, acc, null));
	}

	private static Map<String, Object> buildParams(int netId, String uid, Account acc, Context context) {
		if (acc == null) {
			acc = AccountStorage.getInstance(context).getAccountByNetId(netId);
		}
		Map<String, Object> params = new HashMap<>();
		params.put("accId", acc.getAccId());
		params.put("userId", uid != null ? uid : acc.getUid());
		// The network id comes from the resolved account, so both Account constructors send that
		// account's own network.
		params.put("netId", acc.getNetworkId());
		return params;
	}

}
