/*
 * Requests a page of dialogs via "messages.getDialogs", parsed into a DialogResult, for either a
 * given Account or the one stored for netId. Both constructors share one builder, which sends the
 * account's accId, uid and network id together with count and offset.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class DialogsRequest extends WebSRequest<DialogResult> {
    public DialogsRequest(Account acc, long count, long offset, Context context) {
        // acc.getNetworkId() is evaluated before the builder runs, so this constructor needs a
        // non-null acc.
        super(DialogResult.class, "messages.getDialogs", buildParams(acc, acc.getNetworkId(), count, offset, context));
    }

    public DialogsRequest(int netId, long count, long offset, Context context) {
        super(DialogResult.class, "messages.getDialogs", buildParams(null, netId, count, offset, context));
    }

    private static Map<String, Object> buildParams(Account acc, int netId, long count, long offset, Context context) {
        // Storage is consulted only when no account is passed in.
        if (acc == null) {
            acc = AccountStorage.getInstance(context).getAccountByNetId(netId);
        }
        Map<String, Object> params = new HashMap<>();

        params.put("accId", acc.getAccId());
        params.put("uid", acc.getUid());
        params.put("netId", acc.getNetworkId());
        params.put("count", count);
        params.put("offset", offset);
        return params;
    }

}
