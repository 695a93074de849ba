/*
 * Adds account recovery to the socket client's failure path: before the usual failure
 * notification, the exception message is read as JSON, and its code decides what happens to the
 * account whose network id the failed request carried. Code 306 either wipes the account and every
 * cached row tied to its network, or, for network 0, disables the account and re-authenticates by
 * phone for a new session. Code 119 resends an account-online request. Recovery steps are posted
 * to the main looper, and the resend uses priority 0, which this handler passes over, so a failing
 * resend cannot trigger another.
 */
package com.cydeno.flipsi.network.jsmanager;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.AccountOnlineRequest;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.persistence.CacheManager;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteDatabaseHelper;
import com.cydeno.robowebs.request.CachedWebSRequest;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.robowebs.socket.WebSocketClientManager;
import com.cydeno.robowebs.socket.model.ErrorListener;
import com.cydeno.robowebs.socket.model.EventListener;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.util.Map;

public class FlipsiJsClientManager<T> extends WebSocketClientManager<T> {

    public FlipsiJsClientManager(CacheManager cacheManager, Gson gson, EventListener eventListener, ErrorListener errorListener, Context context) {
        super(cacheManager, gson, eventListener, errorListener, context);
    }

    /**
     * Every path ends in super.notifyFailure, so listeners hear of the failure whether or not
     * recovery ran; a message that is not JSON is only printed.
     */
    @Override protected void notifyFailure(CachedWebSRequest<T> request, ServiceException exception) {

        LogUtils.log("FlipsiJSClientManager notifyListenersOfRequestFailure");

        JsonParser parser = new JsonParser();

        try {
            JsonElement element = parser.parse(exception.getMessage());

            if (element.isJsonObject()) {
                JsonObject obj = element.getAsJsonObject();

                if (obj.has("code")) {
                    int code = obj.get("code").getAsInt();

                    // Priority 0 requests skip recovery entirely, which refreshAccount relies on.
                    if (request.getPriority() != 0) {

                        // Only requests whose args carry netId can be tied to an account.
                        Integer integer = loadRequest(request);

                        if (integer != null) {
                            AccountStorage storage = AccountStorage.getInstance(getContext());
                            final Account account = storage.getAccountByNetId(integer);
                            Handler handler = new Handler(getContext().getMainLooper());

                            if (code == 306) {
                                // provider authorization failed
                                LogUtils.log(
                                        "FlipsiJSClientManager notifyListenersOfRequestFailure ERROR_PROVIDER_AUTH_FAILED");

                                // For a non-zero network the account and its cached data are
                                // deleted at once on this thread, and the account is then disabled
                                // and removed from the manager on the main looper.
                                if (integer != 0) {

                                    removeAllAccountData(account);


                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            final FlipsiWebSManager manager =
                                                    FlipsiWebSManager.getInstance(getContext());
                                            manager.disableAccount(account);
                                            manager.removeAccount(account);
                                        }
                                    });
                                } else {
                                    // Network 0 keeps its data; the account is disabled and a new
                                    // session is requested.
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            FlipsiWebSManager.getInstance(getContext()).disableAccount(account);

                                            updateSessionHandle(account);
                                        }
                                    });
                                }

                            } else if (code == 119) {
                                // send the account online request again
                               handler.post(new Runnable() {
                                    @Override public void run() {
                                            refreshAccount(account);
                                    }
                                });
                            }
                        }
                    }
                }

            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        super.notifyFailure(request, exception);
    }

    /**
     * Deletes the account, then finds each table whose CREATE statement in sqlite_master mentions
     * a `network_id` int column and deletes that network's rows from it.
     */
    protected void removeAllAccountData(final Account account) {
        LogUtils.log("FlipsiJSClientManager removeAllAccountData1");
        AccountStorage.deleteAccount(account, getContext());

        OrmLiteDatabaseHelper dbHelper = FlipsiWebSManager.getInstance(getContext()).getDbHelper();

        //DELETE ALL RELATED DATA FROM CACHE
        try {
            Dao accountDao =  dbHelper.getDao(Account.class);
            GenericRawResults<String[]> queryResult = accountDao.queryRaw("SELECT name FROM sqlite_master " +
                    "WHERE type='table'" +
                    "AND sql LIKE '%`network_id` int%'");
            for(String[] tableName: queryResult.getResults()){
                // Each table's delete is caught separately, so one failing table does not stop the
                // rest.
                try{
                    accountDao.executeRaw("DELETE FROM "+tableName[0] +  " WHERE network_id = "+account.getNetworkId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        LogUtils.log("FlipsiJSClientManager removeAllAccountData2");
    }

    /**
     * Resends the online request with the app's global status; its callbacks do nothing.
     */
    private void refreshAccount(final Account account){
        int globalStatus = AppPrefs.getGlobalStatus(getContext());
        final FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getContext());

        AccountOnlineRequest request = new AccountOnlineRequest(account.getAccId(), globalStatus);
        // Priority 0 keeps a failure of this resend out of the recovery logic in notifyFailure.
        request.setPriority(0);

        manager.execute(request, new RequestCallback() {
            @Override public void onRequestSuccess(Object object) {
                handleResult((Result) object);
            }

            @Override public void onRequestFailure(ServiceException exception) {
            }

            public void handleResult(Result result) {

            }
        });
    }

    protected void updateSessionHandle(final Account account) {
        FlipsApi api = FlipsApi.getInstance(getContext());

        // The response is parsed as a JSON object with a code field; only code 0 together with a
        // sessid updates the account.
        api.authenticate(account.getPhone(), new FlipsApi.ResponseCallback() {
            @Override public void onResponse(String object) {
                JsonParser parser = new JsonParser();
                JsonObject response = parser.parse(object).getAsJsonObject();

                if (response.get("code").getAsInt() == 0) {

                    if (response.has("sessid")) {
                        account.setSession_handle(response.get("sessid").getAsString());

                        // The server's expiry is multiplied by 1000, so it is taken as seconds and
                        // stored as milliseconds: 1500 becomes 1500000.
                        long expires_at = response.get("sess_expired_at").getAsLong() * 1000L;

                        account.setExpires_in(expires_at);

                        // The storage update completes before the manager is handed the updated
                        // account.
                        AccountStorage.getInstance(getContext())
                                .updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
                            @Override public void onAccountUpdated(Account updatedAccount) {
                                FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getContext());
                                manager.updateAccount(updatedAccount);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Returns the request's netId arg, cast directly to Integer, or null when the arg is absent.
     */
    private Integer loadRequest(CachedWebSRequest<T> request) {
        //get requested account;
        Integer accountHas = null;
        Map<String, Object> params = request.getArgs();

        if (params.containsKey("netId")) {
            accountHas = (Integer) params.get("netId");
         }
        return accountHas;
    }
}
