/*
 * Dagger module with @Singleton provisions for Gson and the MixpanelAPI client, the latter built
 * from the injected Context.
 */
package com.cydeno.flipsi.injection.module;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class NetworkModule {

    @Provides
    @Singleton
    Gson provideGson() {
        // A Gson with default settings and no custom type adapters.
        return new GsonBuilder().create();
    }

    @Provides
    @Singleton
    MixpanelAPI provideMixpanel(Context context) {
        // The instance returned depends on the context and token passed here.
        return MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
    }

}
