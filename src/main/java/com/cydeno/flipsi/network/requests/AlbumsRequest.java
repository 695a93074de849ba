/*
 * Requests a page of photo albums through "photos.getAlbums", read as an AlbumResult. Callers pass
 * either an Account or a netId with a Context; in the second case the account is looked up in
 * AccountStorage. Unless a userId is given, the albums listed are the account owner's own.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.HashMap;
import java.util.Map;

public class AlbumsRequest extends WebSRequest<AlbumResult> {

    public AlbumsRequest(String userId, long count, long offset, Account account) {
        super(AlbumResult.class, "photos.getAlbums", buildParams(userId, 0, count, offset, account, null));
    }

    public AlbumsRequest(long count, long offset, Account account) {
        super(AlbumResult.class, "photos.getAlbums", buildParams(null, 0, count, offset, account, null));
    }

    public AlbumsRequest(int netId, long count, long offset, Context context) {
        super(AlbumResult.class, "photos.getAlbums", buildParams(null, netId, count, offset, null, context));
    }

    /**
     * netId is sent from the resolved account, not from the argument. The Account-based
     * constructors pass 0, yet they still send the account's own network id.
     */
    private static Map<String, Object> buildParams(String userId, int netId, long count, long offset, Account acc, Context context) {
        if (acc == null) {
            acc = AccountStorage.getInstance(context).getAccountByNetId(netId);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("accId", acc.getAccId());
        params.put("netId", acc.getNetworkId());
        // A null userId falls back to the account's uid.
        params.put("userId", userId == null ? acc.getUid() : userId);
        params.put("count", count);
        params.put("offset", offset);
        return params;
    }

}
