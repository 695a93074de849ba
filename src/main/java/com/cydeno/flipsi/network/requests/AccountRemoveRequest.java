/*
 * Asks for an account to be removed via "account.remove"; the constructor's userId is sent under
 * the accId key, and the reply is read as a Result.
 */
package com.cydeno.flipsi.network.requests;

import com.cydeno.flipsi.network.results.Result;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class AccountRemoveRequest extends WebSRequest<Result> {

    public AccountRemoveRequest(String userId) {
        super(Result.class, "account.remove", buildParams(userId));
    }

    private static Map<String, Object> buildParams(String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("accId", userId);
        return params;
    }
}
