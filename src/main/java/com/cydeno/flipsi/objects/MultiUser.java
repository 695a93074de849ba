/*
 * Stores a named multi-user entry (name and email) as an ORMLite row in the "multiuser" table,
 * with an in-memory list of users that is not persisted. save writes the row on a background task
 * and reports success through an optional Handler callback. startSyncMultiusers syncs a JSON blob
 * held in AppPrefs with the server by comparing timestamps: a newer server copy is downloaded into
 * prefs, and a newer local copy is uploaded. Local timestamps are kept in milliseconds, while the
 * server sends seconds, so every server value is multiplied by 1000.
 */
package com.cydeno.flipsi.objects;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.database.dao.MultiUserDao;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteDatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;

@DatabaseTable(daoClass = MultiUserDao.class, tableName = "multiuser")
public class MultiUser {

    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "email")
    private String email;
    /**
     * Not a database field, so it is never stored and stays null until setUsers is called.
     */
    private Collection<User> users;

    public int get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(Collection<User> users) {
        this.users = users;
    }

    /**
     * Returns the first user whose network id matches, or null if none match. setUsers must have
     * been called first, because iterating a null collection throws NullPointerException.
     */
    public User getUserByNetId(int netId) {
        User result = null;
        for (User u : users) {
            if (u.getNetworkId() == netId) {
                result = u;
                break;
            }
        }
        return result;
    }

    public void save(Context context) {
        save(null, context);
    }

    /**
     * createOrUpdate inserts the row, or updates it when _id already exists. The callback runs on
     * the main thread in onPostExecute and gets 1 when the write worked, or 0 after an
     * SQLException.
     */
    public void save(final Handler.Callback callback, final Context context) {
        final OrmLiteDatabaseHelper databaseHelper = FlipsiWebSManager.getInstance(context).getDbHelper();
        new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... params) {
                int res = 0;
                try {
                    Dao<MultiUser, Integer> multiUserDao = databaseHelper.getDao(MultiUser.class);
                    multiUserDao.createOrUpdate(MultiUser.this);

                    res = 1;
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }

                return res;
            }

            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (callback != null) {
                    // The result becomes the message's what field, so the callback reads 1 or 0
                    // from msg.what.
                    callback.handleMessage(android.os.Message.obtain(null, (int) result));
                }
            }
        }.execute();
    }



    public static void startSyncMultiusers(final Context context) {
        LogUtils.log("MultiUser startSyncMultiusers1 ");
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Integer res = 0;
                long multiUserTimestamp = AppPrefs.getMultiuserTimestamp(context);

                LogUtils.log("MultiUser startSyncMultiusers2 " + multiUserTimestamp);

                // A local timestamp of 0 means nothing has been synced here yet, so the server
                // copy is always fetched.
                if (multiUserTimestamp != 0) {
                    String s = FlipsApi.getInstance(context).getMultiusers(true);

                    LogUtils.log("MultiUser startSyncMultiusers3 " + s);

                    JsonObject result = (JsonObject) new JsonParser().parse(s);
                    long remotetimestamp = 0;
                    if (result.get("code").getAsInt() == 0 && result.has("timestamp")) {
                        // The server time comes in seconds: 7 becomes 7000 ms. If the code is
                        // non-zero or the timestamp key is missing, the remote value stays 0, so
                        // any non-zero local time leads to an upload.
                        remotetimestamp = result.get("timestamp").getAsLong() * 1000;
                    }

                    // newer remote data is downloaded, newer local data is uploaded
                    if (multiUserTimestamp == remotetimestamp) {
                        res = 0;
                    } else if (multiUserTimestamp < remotetimestamp) {
                        res = getAndSaveRemoteMultiusers(context);
                    } else {
                        res = saveLocalMultiusersToRemote(context);
                    }
                } else {
                    res = getAndSaveRemoteMultiusers(context);
                }
                return res;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

            }
        }.execute();
    }


    /**
     * Uploads the JSON stored in prefs. On code 0, the server's timestamp (in seconds times 1000)
     * becomes the local timestamp, so the next sync finds them equal and does nothing. Returns the
     * server's code.
     */
    protected static Integer saveLocalMultiusersToRemote(Context context) {
        String json = AppPrefs.getMultiuserJson(context);
        String jsonResp = FlipsApi.getInstance(context).saveMultiusers(json);

        LogUtils.log("MultiUser saveLocalMultiusersToRemote " + jsonResp);

        JsonObject result = (JsonObject) new JsonParser().parse(jsonResp);
        int code = result.get("code").getAsInt();
        if (code == 0) {
            long timestamp = result.get("timestamp").getAsLong();
            AppPrefs.setMultiuserTimestamp(timestamp * 1000, context);
        }
        return code;
    }

    /**
     * On code 0, overwrites the local JSON and timestamp. If the response has no "data" key, both
     * are reset to "" and 0, which makes the next sync download again.
     */
    protected static Integer getAndSaveRemoteMultiusers(Context context) {
        String s = FlipsApi.getInstance(context).getMultiusers(false);

        LogUtils.log("MultiUser getAndSaveRemoteMultiusers " + s);

        JsonObject result = (JsonObject) new JsonParser().parse(s);
        int code = result.get("code").getAsInt();
        if (code == 0) {
            String data = "";
            long timestamp = 0;
            if (result.has("data")) {
                data = result.get("data").getAsString();
                timestamp = result.get("timestamp").getAsLong() * 1000;
            }
            AppPrefs.setMultiuserJson(data, context);
            AppPrefs.setMultiuserTimestamp(timestamp, context);
        }
        return code;
    }
}
