/*
 * Builds the parameter map for the "account.add" call, whose reply is read as a Result. Both
 * constructors share one builder that chooses between an existing session string and a request for
 * new authentication.
 */
package com.cydeno.flipsi.network.requests;

import com.cydeno.flipsi.network.results.Result;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class AccountAddRequest extends WebSRequest<Result> {

    public AccountAddRequest(String userId, int netId, String sessionId) {
        super(Result.class, "account.add", buildParams(userId, netId, sessionId));
    }

    public AccountAddRequest(String accId, int netId) {
        super(Result.class, "account.add", buildParams(accId, netId, null));
    }

    /**
     * A null sessionId sends newAuth=1 instead of authString, and the two-argument constructor
     * always passes null. The two keys are never sent together.
     */
    private static Map<String, Object> buildParams(String accId, int netId, String sessionId) {
        Map<String, Object> params = new HashMap<>();
        params.put("accId", accId);
        params.put("netId", netId);
        if (sessionId == null) {
            params.put("newAuth", 1);
        } else {
            params.put("authString", sessionId);
        }
        return params;
    }
}
