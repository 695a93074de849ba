/*
 * Supplies the application Context to the Dagger graph from the FlipsApp instance it is
 * constructed with.
 */
package com.cydeno.flipsi.injection.module;

import android.content.Context;

import com.cydeno.flipsi.FlipsApp;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

@Module
public class AppModule {
	protected final FlipsApp app;

	public AppModule(FlipsApp app) {
		this.app = app;
	}

	@Provides
	@Singleton
	public Context getContext() {
		// Returns the application context rather than the app object, so injected holders do not
		// keep a narrower context.
		return app.getApplicationContext();
	}

}
