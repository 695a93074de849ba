/*
 * Fetches a page of comments for one object through "comments.get", read as CommentsResult. The
 * deprecated constructor looks the account up by netId and sends no count. The other takes an
 * Account and an explicit count, and both share one builder.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.CommentsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class CommentsGetRequest extends WebSRequest<CommentsResult> {

	/**
	 * @param offset   Paginate offset
	 */
	@Deprecated
	public CommentsGetRequest(String objId, int offset, int netId, Context context) {
		super(CommentsResult.class, "comments.get", buildParams(objId, offset, 0, null, netId, context));
	}

	public CommentsGetRequest(String objId, int offset, int count, Account account) {
		// With a non-null account, the -1 netId and the null Context are never read.
		super(CommentsResult.class, "comments.get", buildParams(objId, offset, count, account, -1, null));
	}

	private static Map<String, Object> buildParams(String objId, int offset, int count, Account acc, int netId, Context context) {
		if (acc == null) {
			acc = AccountStorage.getInstance(context).getAccountByNetId(netId);
		}
		Map<String, Object> params = new HashMap<>();
		params.put("objectId", objId);
		params.put("offset", offset);
		// A count of zero or less leaves the key out. For example, the deprecated constructor's 0
		// means no count is sent.
		if (count > 0) {
			params.put("count", count);
		}
		params.put("accId", acc.getAccId());
		params.put("my_uid", acc.getUid());
		params.put("netId", acc.getNetworkId());
		return params;
	}

}
