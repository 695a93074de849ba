/*
 * Posts a comment via "comments.send", reading the reply as a Result. The object id and body come
 * from the Comment, and the sending account is found in AccountStorage by the comment's network
 * id.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Comment;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class CommentSendRequest extends WebSRequest<Result> {

	public CommentSendRequest(Comment comment, Context context) {
		super(Result.class, "comments.send", buildParams(comment, context));
	}

	private static Map<String, Object> buildParams(Comment comment, Context context) {
		// An account must be stored for the comment's network id, because accId is read without a
		// null check.
		Account account = AccountStorage.getInstance(context).getAccountByNetId(comment.getNetworkId());
		Map<String, Object> params = new HashMap<>();
		params.put("objectId", comment.getObjectId());
		params.put("message", comment.getBody());
		params.put("accId", account.getAccId());
		return params;
	}
}
