/*
 * Sends "friends.remove" for userId on behalf of the account stored for netId, reading the reply
 * as a DelUserResult.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.DelUserResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class FriendRemoveRequest extends WebSRequest<DelUserResult> {

    public FriendRemoveRequest(String userId, int netId, Context context) {
        super(DelUserResult.class, "friends.remove", buildParams(userId, netId, context));
    }

    private static Map<String, Object> buildParams(String userId, int netId, Context context) {
        // getAccountByNetId has to return an account here, since nothing checks it for null before
        // accId is read.
        Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
        Map<String, Object> params = new HashMap<>();
        params.put("accId", account.getAccId());
        params.put("userId", userId);
        return params;
    }
}
