/*
 * Implements AppComponent by hand-wiring its graph. A Builder collects AppModule, which is
 * required, and NetworkModule, which falls back to a default. initialize then builds providers and
 * members injectors in dependency order. The Context, Mixpanel and Gson providers are wrapped in
 * DoubleCheck, so each object is created once per component to match the @Singleton scope. Each
 * inject method forwards to the matching MembersInjector, which fills the target's fields from
 * these providers.
 */
package com.cydeno.flipsi.injection.component;

import static dagger.internal.Preconditions.checkNotNull;

import android.content.Context;

import com.google.gson.Gson;
import com.cydeno.flipsi.injection.module.AppModule;
import com.cydeno.flipsi.injection.module.ContextProvider;
import com.cydeno.flipsi.injection.module.GsonProvider;
import com.cydeno.flipsi.injection.module.MixpanelProvider;
import com.cydeno.flipsi.injection.module.NetworkModule;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApiMembersInjector;
import com.cydeno.flipsi.network.jsmanager.JsActivity;
import com.cydeno.flipsi.network.jsmanager.JsActivityMembersInjector;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.MainActivity_MembersInjector;
import com.cydeno.flipsi.ui.login2.Login2Activity;
import com.cydeno.flipsi.ui.login2.Login2Activity_MembersInjector;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import javax.inject.Provider;

import dagger.MembersInjector;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Context> contextProvider;

  private Provider<MixpanelAPI> mixpanelProvider;

  private MembersInjector<JsActivity> jsActivityInjector;

  private MembersInjector<Login2Activity> login2ActivityInjector;

  private MembersInjector<MainActivity> mainActivityInjector;

  private Provider<Gson> gsonProvider;

  private MembersInjector<FlipsApi> flipsApiInjector;

  private DaggerAppComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    // Built first because the Mixpanel provider below needs the context provider.
    this.contextProvider =
        dagger.internal.DoubleCheck.provider(ContextProvider.create(builder.appModule));

    // DoubleCheck caches the first MixpanelAPI, so every injected activity shares one instance.
    this.mixpanelProvider =
        dagger.internal.DoubleCheck.provider(
            MixpanelProvider.create(builder.networkModule, contextProvider));

    // The JsActivity, Login2Activity and MainActivity injectors all share the one Mixpanel
    // provider.
    this.jsActivityInjector =
        JsActivityMembersInjector.create(mixpanelProvider);

    this.login2ActivityInjector = Login2Activity_MembersInjector.create(mixpanelProvider);

    this.mainActivityInjector = MainActivity_MembersInjector.create(mixpanelProvider);

    // Gson comes only from NetworkModule, so it can be built independently of the context.
    this.gsonProvider =
        dagger.internal.DoubleCheck.provider(GsonProvider.create(builder.networkModule));

    this.flipsApiInjector =
        FlipsApiMembersInjector.create(gsonProvider);
  }

  @Override
  public void inject(JsActivity jsActivity) {
    jsActivityInjector.injectMembers(jsActivity);
  }

  @Override
  public void inject(FlipsApi flipsApi) {
    flipsApiInjector.injectMembers(flipsApi);
  }

  @Override
  public void inject(Login2Activity login2Activity) {
    login2ActivityInjector.injectMembers(login2Activity);
  }

  public static final class Builder {
    private AppModule appModule;

    private NetworkModule networkModule;

    private Builder() {}

    /**
     * Throws IllegalStateException when appModule was never set. A missing networkModule is
     * replaced by a fresh default instance.
     */
    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerAppComponent(this);
    }

    /**
     * checkNotNull rejects a null module here rather than at build time.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = checkNotNull(appModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = checkNotNull(networkModule);
      return this;
    }
  }
}
