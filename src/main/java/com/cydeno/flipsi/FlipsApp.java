/*
 * Sets up process-wide state once, in onCreate: it stores this instance in a static field,
 * installs the LeakCanary watcher and builds the Dagger component from AppModule and
 * NetworkModule. The static getters only read what onCreate stored, so they are meant for use
 * after the application has been created.
 */
package com.cydeno.flipsi;

import android.app.Application;
import android.content.Context;

import com.cydeno.flipsi.injection.component.AppComponent;
import com.cydeno.flipsi.injection.component.DaggerAppComponent;
import com.cydeno.flipsi.injection.module.AppModule;
import com.cydeno.flipsi.injection.module.NetworkModule;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

/**
 * The application: keeps the process-wide instance, the leak watcher and the injection component.
 */
public class FlipsApp extends Application {

    private static FlipsApp instance;
    private static AppComponent appComponent;
    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        refWatcher = LeakCanary.install(this);
        appComponent = DaggerAppComponent.builder()
                .appModule(new AppModule(this))
                .networkModule(new NetworkModule())
                .build();
    }

    public static FlipsApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static RefWatcher getRefWatcher(Context context) {
        // Works from any context of this app, since each one returns the same application object;
        // that object must be a FlipsApp for the cast to succeed.
        FlipsApp app = (FlipsApp) context.getApplicationContext();
        return app.refWatcher;
    }

    public static AppComponent getAppComponent() {
        return appComponent;
    }
}
