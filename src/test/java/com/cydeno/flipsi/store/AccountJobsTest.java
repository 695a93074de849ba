/*
 * Checks two account jobs against the Flipsi server: a language chosen through LocaleHelper
 * reaches the server profile, and the privacy policy page loads through ContentRepository.
 */
package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydeno.flipsi.data.LocaleHelper;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.PageSpiceRequest;
import com.cydeno.flipsi.network.results.StringResponse;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** Language and the privacy policy against the Flipsi server. */
public class AccountJobsTest extends ServerTestBase {

    @Test
    public void languageChosenInSettingsIsSentToTheServer() {
        signIn("+15550100102");
        Locale before = Locale.getDefault();
        LocaleHelper.setLocale("de", app, true);
        // Only the JVM default locale is put back, so later code keeps its locale; the language
        // chosen for the app is unaffected.
        Locale.setDefault(before);
        // Fetches the profile again on every poll, because the language reaches the server
        // asynchronously; returning null keeps waitFor polling.
        String lang = waitFor(new Check<String>() {
            public String get() {
                String lang = call(new ApiCall() {
                    public void run(FlipsApi.ResponseCallback callback) {
                        api.getProfile(callback);
                    }
                }).getAsJsonObject("profile").get("lang").getAsString();
                return lang.equals("de") ? lang : null;
            }
        });
        assertEquals("de", lang);
    }

    @Test
    public void privacyPolicyIsLoadedThroughTheContentRepository() {
        final AtomicReference<Object> page = new AtomicReference<>();
        // Cached under the key "policy" for 86400000 ms, which is one day.
        repository().execute(new PageSpiceRequest(2, null), "policy", 86400000L, new RequestListener<StringResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // A failure also fills the reference, so the wait ends and the instanceof check
                // reports the exception.
                page.set(spiceException);
            }

            @Override
            public void onRequestSuccess(StringResponse response) {
                page.set(response);
            }
        });
        Object result = await(page);
        assertTrue(String.valueOf(result), result instanceof StringResponse);
        assertTrue(((StringResponse) result).getResponse().contains("Privacy policy"));
    }
}
