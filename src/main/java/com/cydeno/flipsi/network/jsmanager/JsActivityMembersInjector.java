/*
 * Dagger members injector that sets JsActivity.mixpanelApi from a Provider, either through
 * injectMembers on an instance or through the static injectMixpanelApi helper.
 */
package com.cydeno.flipsi.network.jsmanager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import dagger.MembersInjector;
import javax.inject.Provider;

public final class JsActivityMembersInjector implements MembersInjector<JsActivity> {

    private final Provider<MixpanelAPI> mixpanelProvider;

    public JsActivityMembersInjector(Provider<MixpanelAPI> mixpanelProvider) {
        assert mixpanelProvider != null;
        this.mixpanelProvider = mixpanelProvider;
    }

    public static MembersInjector<JsActivity> create(Provider<MixpanelAPI> mixpanelProvider) {
        return new JsActivityMembersInjector(mixpanelProvider);
    }

    @Override
    public void injectMembers(JsActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Calls get() on each injection, so whether activities share one MixpanelAPI depends on
        // the provider.
        instance.mixpanelApi = mixpanelProvider.get();
    }

    public static void injectMixpanelApi(JsActivity instance, Provider<MixpanelAPI> mixpanelProvider) {
        instance.mixpanelApi = mixpanelProvider.get();
    }
}
