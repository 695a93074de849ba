/*
 * Reports an account's online status through "account.setOnline", reads the reply as a Result, and
 * logs the account id and status while the request is built.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class AccountOnlineRequest extends WebSRequest<Result> {

	public AccountOnlineRequest(String accId, int online) {
		super(Result.class, "account.setOnline", buildParams(accId, 0, online, null));
		LogUtils.log("AccountOnlineRequest accId=" + accId + " status=" + online);
	}

	private static Map<String, Object> buildParams(String accId, int netId, int online, Context context) {
		Map<String, Object> params = new HashMap<>();
		// The public constructor always supplies netId 0 and a null context, so the storage lookup
		// is skipped only when accId is non-null.
		params.put("accId", accId == null ? AccountStorage.getInstance(context).getAccountByNetId(netId).getAccId() : accId);
		params.put("online", online);
		return params;
	}

}
