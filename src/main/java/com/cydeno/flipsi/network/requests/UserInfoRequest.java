/*
 * Looks up user profiles, read as UserInfoResult: one user in detail through "users.getDetailed",
 * or several users through "users.get". The account is either given by the caller or found in
 * AccountStorage by netId. Both builders send its accId, uid and network id only when an account
 * is found.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.UserInfoResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoRequest extends WebSRequest<UserInfoResult> {

	public UserInfoRequest(String uid, int netId, Context context) {
		// The account argument is null here, so the builder always looks the account up in
		// storage.
		super(UserInfoResult.class, "users.getDetailed", buildUserParams(uid, null, netId, context));
	}

	public UserInfoRequest(List<String> ids, int netId, Context context) {
		super(UserInfoResult.class, "users.get", buildUserIdsParams(ids, null, netId, context));
	}

	public UserInfoRequest(ArrayList<String> ids, Account account) {
		// With a non-null account, the 0 netId and the null Context are never read.
		super(UserInfoResult.class, "users.get", buildUserIdsParams(ids, account, 0, null));
	}

	private static Map<String, Object> buildUserParams(String uid, Account account, int netId, Context context) {
		if (account == null) {
			account = AccountStorage.getInstance(context).getAccountByNetId(netId);
		}
		Map<String, Object> params = new HashMap<>();
		// With no stored account the account keys are left out, but the user id is still sent.
		if (account != null) {
			params.put("accId", account.getAccId());
			params.put("my_uid", account.getUid());
			params.put("netId", account.getNetworkId());
		}
		params.put("userId", uid);
		return params;
	}

	private static Map<String, Object> buildUserIdsParams(List<String> ids, Account account, int netId, Context context) {
		if (account == null) {
			account = AccountStorage.getInstance(context).getAccountByNetId(netId);
		}
		Map<String, Object> params = new HashMap<>();
		if (account != null) {
			params.put("accId", account.getAccId());
			params.put("my_uid", account.getUid());
			params.put("netId", account.getNetworkId());
		}
		// The ids are sent as a JSON array string, so a list of three ids becomes a three-element
		// array.
		params.put("userIds", new Gson().toJson(ids));
		return params;
	}

}
