/*
 * Deletes one dialog via "messages.removeDialog", sending the given uid as dialogId along with the
 * accId of the account stored for netId; the reply is read as a Result.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class DialogRemoveRequest extends WebSRequest<Result> {

	public DialogRemoveRequest(String uid, int netId, Context context) {
		super(Result.class, "messages.removeDialog", buildParams(uid, netId, context));
	}

	private static Map<String, Object> buildParams(String uid, int netId, Context context) {
		// The lookup must find an account, because accId is read without a null check.
		Account acc = AccountStorage.getInstance(context).getAccountByNetId(netId);
		Map<String, Object> params = new HashMap<>();
		params.put("accId", acc.getAccId());
		params.put("dialogId", uid);
		return params;
	}

}
