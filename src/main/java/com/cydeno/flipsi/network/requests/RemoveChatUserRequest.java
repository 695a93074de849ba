/*
 * Builds a "messages.removeChatUser" call for a dialog, using the account found by network id.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class RemoveChatUserRequest extends WebSRequest<Result> {

    public RemoveChatUserRequest(String userId, String dialogId, int netId, Context context) {
        super(Result.class, "messages.removeChatUser", buildParams(userId, dialogId, netId, context));
    }

    private static Map<String, Object> buildParams(String userId, String dialogId, int netId, Context context) {
        Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
        final Map<String, Object> params = new HashMap<String, Object>();

        // The account is read without a null check, so one must exist for netId.
        params.put("accId", account.getAccId());
        params.put("dialogId", dialogId);
        // A null userId is left out, and the call then carries only accId and dialogId.
        if (userId != null) {
            params.put("userId", userId);
        }

        return params;
    }

}
