/*
 * Builds a "messages.markAsRead" call for one dialog, with the account resolved from the network
 * id through AccountStorage.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class MarkAsReadRequest extends WebSRequest<Result> {

    public MarkAsReadRequest(String dialogId, int netId, Context context) {
        super(Result.class, "messages.markAsRead", buildParams(dialogId, netId, context));
    }

    private static Map<String, Object> buildParams(String dialogId, int netId, Context context) {
        Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
        final Map<String, Object> params = new HashMap<String, Object>();
        // A missing account is tolerated here. The call is then sent with dialogId alone and no
        // accId.
        if (account != null) {
            params.put("accId", account.getAccId());
        }
        params.put("dialogId", dialogId);

        return params;
    }

}
