/*
 * Builds a "messages.remove" call for several messages at once, using the account found by network
 * id.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoveMessagesRequest extends WebSRequest<Result> {

    public RemoveMessagesRequest(List<String> messageIds, int netId, Context context) {
        super(Result.class, "messages.remove", buildParams(messageIds, netId, context));
    }

    private static Map<String, Object> buildParams(List<String> messageIds, int netId, Context context) {
        Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("accId", account.getAccId());

        // The ids go out as a single JSON array string, so ["a","b"] for two ids. A null list is
        // serialized by Gson as the string "null".
        params.put("messageIds", new Gson().toJson(messageIds));

        return params;
    }

}
