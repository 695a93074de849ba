// Stand-in for the Yahoo search SDK's SearchSDKSettings (com.yahoo.mobile.client.share.search),
// which no registry serves.
package com.yahoo.mobile.client.share.search.settings;

/**
 * Settings of the search. The local stand-in search (SearchToLinkActivity) has no server, app id,
 * suggestions or developer mode, so there is nothing to set.
 */
public class SearchSDKSettings {

    /**
     * Does nothing in this stub and ignores the builder, unlike the Yahoo search SDK, which
     * applies these settings to its search.
     */
    public static void initializeSearchSDKSettings(Builder builder) {
    }

    public static class Builder {

        public Builder(String appId) {
        }

        public Builder setSearchSuggestEnabled(boolean enabled) {
            return this;
        }

        public Builder setDeveloperMode(boolean enabled) {
            return this;
        }
    }
}
