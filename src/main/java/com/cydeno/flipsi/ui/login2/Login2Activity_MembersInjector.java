/*
 * Generated Dagger injector that fills a Login2Activity's MixpanelAPI members from one provider.
 */
package com.cydeno.flipsi.ui.login2;

import com.cydeno.flipsi.network.jsmanager.JsActivityMembersInjector;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class Login2Activity_MembersInjector implements MembersInjector<Login2Activity> {
    private final Provider<MixpanelAPI> mixpanelProvider;

    public Login2Activity_MembersInjector(Provider<MixpanelAPI> mixpanelProvider) {
        assert mixpanelProvider != null;
        this.mixpanelProvider = mixpanelProvider;
    }

    @Override
    public void injectMembers(Login2Activity instance) {
        if (instance == null) {
            // A null activity is rejected before any field is touched.
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // The provider is passed on to JsActivityMembersInjector for its member, then this class's
        // own mixpanel field is set from a separate get() call.
        JsActivityMembersInjector.injectMixpanelApi(instance, mixpanelProvider);
        instance.mixpanel = mixpanelProvider.get();
    }

    public static MembersInjector<Login2Activity> create(Provider<MixpanelAPI> mixpanelProvider) {
        return new Login2Activity_MembersInjector(mixpanelProvider);
    }
}
