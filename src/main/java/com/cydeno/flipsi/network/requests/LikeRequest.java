/*
 * Builds a "likes.add" or "likes.remove" API call for one object, sending the object id together
 * with the account id and network id of the account that performs it. The account is either passed
 * in directly or, through the deprecated constructor, looked up by network id in AccountStorage.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class LikeRequest extends WebSRequest<Result> {

    @Deprecated
    public LikeRequest(String objectId, LikeAction method, int netId, Context context) {
        // A null account is passed on purpose so that buildParams resolves it from netId through
        // AccountStorage.
        super(Result.class, toApiMethod(method), buildParams(objectId, netId, null, context));
    }

    public LikeRequest(String objectId, LikeAction method, Account account) {
        // The netId of -1 and the null context are never read here, because buildParams only uses
        // them when no account is given.
        super(Result.class, toApiMethod(method), buildParams(objectId, -1, account, null));
    }

    /**
     * Maps the action to the API method name. A null action makes the enum switch throw a
     * NullPointerException before the default branch is reached.
     */
    private static String toApiMethod(LikeAction method) {
        switch (method) {
            case ADD:
                return "likes.add";
            case REMOVE:
                return "likes.remove";

            default:
                throw new IllegalArgumentException("Invalid 'method' argument");
        }
    }

    private static Map<String, Object> buildParams(String objectId, int netId, Account account, Context context) {
        // The lookup only runs when no account was supplied. The account fields below are read
        // without a null check, so an account must exist for netId.
        if (account == null) account = AccountStorage.getInstance(context).getAccountByNetId(netId);
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("objectId", objectId);
        params.put("accId", account.getAccId());
        params.put("netId", account.getNetworkId());

        return params;
    }

    public enum LikeAction {
        ADD,
        REMOVE
    }

}
