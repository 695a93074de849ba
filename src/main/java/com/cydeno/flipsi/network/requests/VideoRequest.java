/*
 * Fetches one video through "video.get", read as a VideoResult, sending videoId as objectId
 * together with the accId of the account stored for netId.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.VideoResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class VideoRequest extends WebSRequest<VideoResult> {

    public VideoRequest(String videoId, int netId, Context context) {
        super(VideoResult.class, "video.get", buildParams(videoId, netId, context));
    }

    private static Map<String, Object> buildParams(String videoId, int netId, Context context) {
        // The lookup must return an account, because accId is read without a null check.
        Account account = AccountStorage.getInstance(context).getAccountByNetId(netId);
        Map<String, Object> params = new HashMap<>();
        params.put("accId", account.getAccId());
        // netId is sent as given, not read back from the account.
        params.put("netId", netId);
        params.put("objectId", videoId);
        return params;
    }
}
