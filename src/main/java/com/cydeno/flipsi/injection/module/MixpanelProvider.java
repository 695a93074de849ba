/*
 * Dagger factory that provides MixpanelAPI from NetworkModule.provideMixpanel. It takes the
 * required Context from a separate provider, so the context binding must be built first.
 */
package com.cydeno.flipsi.injection.module;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MixpanelProvider implements Factory<MixpanelAPI> {
  private final NetworkModule module;

  /**
   * In DaggerAppComponent this is the DoubleCheck-wrapped context provider, so every Mixpanel
   * build receives the same application context.
   */
  private final Provider<Context> contextProvider;

  public MixpanelProvider(NetworkModule module, Provider<Context> contextProvider) {
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public MixpanelAPI get() {
    // Fetches the context on each call and rejects a null MixpanelAPI, because the provision is
    // not marked nullable.
    return Preconditions.checkNotNull(module.provideMixpanel(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MixpanelAPI> create(NetworkModule module, Provider<Context> contextProvider) {
    return new MixpanelProvider(module, contextProvider);
  }
}
