/*
 * Runs RoboSpice requests against the Flipsi API. onCreate builds a Gson reader with the app's
 * type adapters and a Retrofit instance on the shared okhttp client, then creates the
 * FlipsApiInterface. addRequest hands that interface to each Retrofit request before queueing it.
 * createCacheManager makes results of the listed classes persist in the app's database and ties
 * each class to a content URI.
 */
package com.cydeno.flipsi.network.flipsnetwork;

import android.app.Application;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydeno.flipsi.database.FlipsDatabaseHelper;
import com.cydeno.flipsi.network.HttpClientProvider;
import com.cydeno.flipsi.network.adapters.BoughtAdapter;
import com.cydeno.flipsi.network.adapters.ContentAdapter;
import com.cydeno.flipsi.network.adapters.ProductResultAdapter;
import com.cydeno.flipsi.network.results.StringResponse;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.provider.ProviderContract;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.ormlite.InDatabaseObjectPersisterFactory;
import com.octo.android.robospice.persistence.ormlite.RoboSpiceDatabaseHelper;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * The RoboSpice service behind ContentRepository. Results are cached in the app database through
 * ORMLite, and every Retrofit request gets the FlipsApiInterface to call.
 */
public class FlipsRequestService extends SpiceService {

    private FlipsApiInterface apiInterface;

    @Override
    public void onCreate() {
        // Content, Product and Bought are read by custom adapters rather than by Gson's field
        // mapping; other types use Gson's defaults.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Content.class, new ContentAdapter())
                .registerTypeAdapter(Product.class, new ProductResultAdapter())
                .registerTypeAdapter(Bought.class, new BoughtAdapter())
                .create();
        // Uses HttpClientProvider's client, so these calls share the same TLS set-up and
        // connection pool as the rest of the app.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(FlipsApi.getApiBase())
                .client(HttpClientProvider.getClient())
                .addConverterFactory(new GsonConverterFactory(gson))
                .build();
        // Set before super.onCreate so the field is ready before the base service finishes
        // starting.
        apiInterface = retrofit.create(FlipsApiInterface.class);
        super.onCreate();
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheCreationException {
        // Saving a class notifies its provider URI with the "#" segment (as FlipsiWebSManager
        // notifies MessageResult's), which StoreFragment's observer is registered for
        Map<Class<?>, Uri> classes = new HashMap<>();
        classes.put(Content.class, ProviderContract.Content.CONTENT_URI.buildUpon().appendPath("#").build());
        classes.put(Product.class, ProviderContract.Product.CONTENT_URI.buildUpon().appendPath("#").build());
        classes.put(Bought.class, ProviderContract.Bought.CONTENT_URI.buildUpon().appendPath("#").build());
        // StringResponse is cached like the other classes but gets no URI.
        classes.put(StringResponse.class, null);
        classes.put(com.cydeno.flipsi.objects.Dialog.class, ProviderContract.Dialog.CONTENT_URI.buildUpon().appendPath("#").build());
        // Uses the same name and version as FlipsDatabaseHelper, so the cache tables live in the
        // app's own database file.
        RoboSpiceDatabaseHelper databaseHelper = new RoboSpiceDatabaseHelper(application,
                FlipsDatabaseHelper.DATABASE_NAME, FlipsDatabaseHelper.DATABASE_VERSION);
        CacheManager cacheManager = new CacheManager();
        // One persister serves every class in the map; a result type that is not in the map is not
        // handled by it.
        cacheManager.addPersister(new InDatabaseObjectPersisterFactory(application, databaseHelper, classes));
        return cacheManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addRequest(CachedSpiceRequest<?> request, Set<RequestListener<?>> listRequestListener) {
        // Only Retrofit requests need the interface; other requests go to the queue unchanged. The
        // unchecked cast assumes every Retrofit request sent here is typed for FlipsApiInterface.
        if (request.getSpiceRequest() instanceof RetrofitSpiceRequest) {
            ((RetrofitSpiceRequest<?, FlipsApiInterface>) request.getSpiceRequest()).setService(apiInterface);
        }
        super.addRequest(request, listRequestListener);
    }

    /**
     * Reads response bodies with Gson. ResponseBody results are left to Retrofit itself.
     */
    private static class GsonConverterFactory extends Converter.Factory {
        private final Gson gson;

        GsonConverterFactory(Gson gson) {
            this.gson = gson;
        }

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
            // The same converter is returned for every type, and Gson resolves the type, including
            // types that have registered adapters.
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    try {
                        return gson.fromJson(value.charStream(), type);
                    } finally {
                        // Closed in finally so the body is released even when parsing throws.
                        value.close();
                    }
                }
            };
        }
    }
}
