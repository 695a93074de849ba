/*
 * Sends "account.getIdentity" for a single account, putting the given old account id under the
 * accId key; the reply is read as a Result.
 */
package com.cydeno.flipsi.network.requests;

import com.cydeno.flipsi.network.results.Result;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class AccountIdentityRequest extends WebSRequest<Result> {

    public AccountIdentityRequest(String oldAcc) {
        super(Result.class, "account.getIdentity", buildParams(oldAcc));
    }

    private static Map<String, Object> buildParams(String oldAcc) {
        Map<String, Object> params = new HashMap<>();
        params.put("accId", oldAcc);
        return params;
    }
}
