/*
 * Acts as a RoboSpice SpiceManager backed by FlipsRequestService and also owns a
 * RoboSpiceDatabaseHelper for the cached store data. loadContent reads the cached Content row on
 * an AsyncTask and attaches all stored Bought and Product rows to it. loadBalance instead forces a
 * network ContentRequest through the SpiceManager under the "content" cache key. Both report to a
 * RoboSpice RequestListener.
 */
package com.cydeno.flipsi.data;

import android.content.Context;
import android.os.AsyncTask;

import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Product;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.persistence.ormlite.RoboSpiceDatabaseHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContentRepository extends SpiceManager {

    /**
     * Lazily created by getInstance. The context of the first call is kept, and its database
     * helper is reused for every later load.
     */
    private static ContentRepository instance;
    private RoboSpiceDatabaseHelper databaseHelper;
    private Context context;

    private ContentRepository(Context context) {
        super(FlipsRequestService.class);
        this.context = context;
        // The database file name and version passed here must match those used by whatever else
        // writes the cached Content, Bought and Product tables.
        databaseHelper = new RoboSpiceDatabaseHelper(context, "flipsi_db63.sqlite", 19);
    }

    public static ContentRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ContentRepository(context);
        }
        return instance;
    }

    /**
     * The listener's onRequestSuccess is always called, on the main thread. It receives null when
     * no Content row exists or a query throws; onRequestFailure is never used here.
     */
    public void loadContent(final RequestListener<Content> listener) {
        new AsyncTask<Void, Void, Content>() {

            @Override
            protected Content doInBackground(Void... voids) {
                return loadFromDatabase(voids);
            }

            @Override
            protected void onPostExecute(Content content) {
                onLoaded(content);
            }

            protected Content loadFromDatabase(Void... voids) {
                Content content = null;
                try {
                    // Only the first Content row is used. If there is none, the Bought and Product
                    // tables are not read at all.
                    content = databaseHelper.getDao(Content.class).queryBuilder().queryForFirst();
                    if (content != null) {
                        List<Bought> boughts = databaseHelper.getDao(Bought.class).queryForAll();
                        // The lists are replaced only when the tables have rows. With empty tables
                        // the Content keeps whatever bought and available lists it was loaded
                        // with.
                        if (boughts.size() > 0) {
                            content.setBought(new ArrayList<Bought>(boughts));
                        }
                        List<Product> products = databaseHelper.getDao(Product.class).queryForAll();
                        if (products.size() > 0) {
                            content.setAvailable(new ArrayList<Product>(products));
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    content = null;
                }
                return content;
            }

            protected void onLoaded(Content content) {
                listener.onRequestSuccess(content);
            }
        }.execute();
    }

    /**
     * Gets the current Content, with the balance, from the server; the answer replaces the cached
     * "content" as StoreFragment's network load does.
     */
    public void loadBalance(final RequestListener<Content> listener) {
        // DurationInMillis.ALWAYS_EXPIRED makes any cached entry count as stale, so the request
        // always goes to the network. The result is stored under the "content" key.
        execute(new ContentRequest(context), "content", DurationInMillis.ALWAYS_EXPIRED, listener);
    }

}
