/*
 * Builds a "messages.getHistory" call that pages through one conversation's messages by count and
 * offset. The call is made for the account found by network id.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class MessageHistoryRequest extends WebSRequest<MessageResult> {

    public MessageHistoryRequest(int netId, String dialogId, String userId, boolean isGroupChat, long count, long offset, Context context) {
        super(MessageResult.class, "messages.getHistory", buildParams(netId, dialogId, userId, isGroupChat, count, offset, context));
    }

    private static Map<String, Object> buildParams(int netId, String dialogId, String userId, boolean isGroupChat, long count, long offset, Context context) {
        Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
        final Map<String, Object> params = new HashMap<String, Object>();

        // The account is read without a null check, so AccountStorage must hold an account for
        // netId.
        params.put("accId", account.getAccId());
        params.put("netId", netId);
        // dialogId takes priority. userId is sent only when dialogId is null, and it may itself be
        // null.
        if (dialogId != null) {
            params.put("dialogId", dialogId);
        } else {
            params.put("userId", userId);
        }
        // The flag goes out as an integer, 1 for a group chat and 0 otherwise.
        params.put("isGroupChat", isGroupChat ? 1 : 0);


        params.put("count", count);
        params.put("offset", offset);

        return params;
    }
}
