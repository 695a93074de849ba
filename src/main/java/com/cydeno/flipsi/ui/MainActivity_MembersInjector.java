/*
 * Dagger members injector for MainActivity. It holds a MixpanelAPI provider, and on each injection
 * it passes that provider and the activity to JsActivityMembersInjector.injectMixpanelApi.
 */
package com.cydeno.flipsi.ui;

import com.cydeno.flipsi.network.jsmanager.JsActivityMembersInjector;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<MixpanelAPI> mixpanelProvider;

  public MainActivity_MembersInjector(Provider<MixpanelAPI> mixpanelProvider) {
    // Checked only when Java assertions are enabled, which they usually are not.
    assert mixpanelProvider != null;
    this.mixpanelProvider = mixpanelProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<MixpanelAPI> mixpanelProvider) {
    return new MainActivity_MembersInjector(mixpanelProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A null target is rejected with a NullPointerException before any injection.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    JsActivityMembersInjector.injectMixpanelApi(instance, mixpanelProvider);
  }
}
