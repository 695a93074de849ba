/*
 * Dagger factory that provides the Context by calling AppModule.getContext. It rejects a null
 * result, because the provision is not marked nullable.
 */
package com.cydeno.flipsi.injection.module;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextProvider implements Factory<Context> {
  private final AppModule module;

  public ContextProvider(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {
    // Calls the module on each get; DaggerAppComponent wraps this factory in DoubleCheck, so that
    // happens once per component.
    return Preconditions.checkNotNull(module.getContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(AppModule module) {
    return new ContextProvider(module);
  }
}
