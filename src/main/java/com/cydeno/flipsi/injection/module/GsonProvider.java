/*
 * Dagger factory that provides Gson by calling NetworkModule.provideGson. It rejects a null result
 * because the provision is not nullable.
 */
package com.cydeno.flipsi.injection.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonProvider implements Factory<Gson> {
  private final NetworkModule module;

  public GsonProvider(NetworkModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Gson get() {
    // Each call builds through the module again; sharing comes only from the DoubleCheck wrapper
    // in DaggerAppComponent.
    return Preconditions.checkNotNull(module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Gson> create(NetworkModule module) {
    return new GsonProvider(module);
  }
}
