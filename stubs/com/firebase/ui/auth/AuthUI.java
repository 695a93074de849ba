// Stand-in for FirebaseUI Auth's AuthUI (com.firebase.ui.auth, not served by any registry). The
// sign-in intent it builds opens the stand-in phone sign-in screen, KickoffActivity, through the
// action KickoffActivity.ACTION_SIGN_IN (declared on that activity in the app manifest).
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    private static AuthUI instance;

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {

        private final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static class Builder {

            private final String providerId;

            public Builder(String providerId) {
                this.providerId = providerId;
            }

            public IdpConfig build() {
                return new IdpConfig(providerId);
            }
        }
    }

    public class SignInIntentBuilder {

        private List<IdpConfig> providers = new ArrayList<>();
        private String tosUrl;
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = new ArrayList<>(providers);
            return this;
        }

        public SignInIntentBuilder setTosUrl(String tosUrl) {
            this.tosUrl = tosUrl;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public Intent build() {
            ArrayList<String> providerIds = new ArrayList<>();
            for (IdpConfig config : providers) {
                providerIds.add(config.getProviderId());
            }
            Intent intent = new Intent(KickoffActivity.ACTION_SIGN_IN);
            intent.putStringArrayListExtra(KickoffActivity.EXTRA_PROVIDERS, providerIds);
            // The terms URL travels in the intent, but KickoffActivity never reads or shows it,
            // while the real sign-in screen links to it; the provider list is likewise not read by
            // that screen.
            intent.putExtra(KickoffActivity.EXTRA_TOS_URL, tosUrl);
            intent.putExtra(KickoffActivity.EXTRA_THEME, theme);
            return intent;
        }
    }
}
