/*
 * Fetches pending friend requests through "friends.getRequests" for the account stored for netId,
 * reading the reply as FriendsRequestsResult.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.FriendsRequestsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class FriendRequestsRequest extends WebSRequest<FriendsRequestsResult> {

    public FriendRequestsRequest(int netId, long count, long offset, Context context) {
        super(FriendsRequestsResult.class, "friends.getRequests", buildParams(netId, count, offset, context));
    }

    private static Map<String, Object> buildParams(int netId, long count, long offset, Context context) {
        Account acc = AccountStorage.getInstance(context).getAccountByNetId(netId);
        Map<String, Object> params = new HashMap<>();
        params.put("accId", acc.getAccId());
        // The account's own uid is sent under my_uid, the same key other requests here use for the
        // caller.
        params.put("my_uid", acc.getUid());
        params.put("netId", netId);
        // The count sent is the constant 1000, and no offset key is added to the map.
        params.put("count", 1000);
        return params;
    }

}
