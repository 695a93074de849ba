/*
 * Sets FlipsApi's injected gson field from a Provider. The dependency-injection component runs
 * injectMembers when the FlipsApi constructor asks for injection, and each call takes its value
 * from provider.get().
 */
package com.cydeno.flipsi.network.flipsnetwork;

import com.google.gson.Gson;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FlipsApiMembersInjector implements MembersInjector<FlipsApi> {
  private final Provider<Gson> gsonProvider;

  public FlipsApiMembersInjector(Provider<Gson> gsonProvider) {
    assert gsonProvider != null;
    this.gsonProvider = gsonProvider;
  }

  public static MembersInjector<FlipsApi> create(
      Provider<Gson> gsonProvider) {
    return new FlipsApiMembersInjector(gsonProvider);
  }

  @Override
  public void injectMembers(FlipsApi instance) {
    // A null target is rejected with a NullPointerException before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.gson = gsonProvider.get();
  }
}
