/*
 * Builds a "newsfeed.get" call for one account, asking for count items and passing along a
 * pagingNext token when one is given.
 */
package com.cydeno.flipsi.network.requests;

import com.google.gson.Gson;
import com.cydeno.flipsi.network.results.NewsFeedResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewsFeedRequest extends WebSRequest<NewsFeedResult> {
    public NewsFeedRequest(Account account, long count, String pagingNext) {
        super(NewsFeedResult.class, "newsfeed.get", buildParams(account, count, pagingNext));
    }

    private static Map<String, Object> buildParams(Account account, long count, String pagingNext) {
        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("accId", account.getAccId());
        params.put("uid", account.getUid());
        params.put("netId", account.getNetworkId());

        // The types filter is a one-element list serialized by Gson, so it is sent as the string
        // "[1]".
        ArrayList<Integer> types = new ArrayList<Integer>();
        types.add(1);
        params.put("types",  new Gson().toJson(types));


        params.put("count", count);

        // A null or empty token is not sent at all.
        if (pagingNext != null && !pagingNext.isEmpty()) {
            params.put("pagingNext", pagingNext);
        }

        return params;
    }


}
