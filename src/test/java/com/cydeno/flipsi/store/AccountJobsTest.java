package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydeno.flipsi.data.LocaleHelper;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.PageSpiceRequest;
import com.cydeno.flipsi.network.results.StringResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/** Sign-up, own profile, language, VIPs and the privacy policy against the Flipsi server. */
public class AccountJobsTest extends ServerTestBase {

    @Test
    public void unknownPhoneIsRegisteredVerifiedAndSignedIn() {
        final String phone = "+15550177001";
        JsonObject first = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.authenticate(phone, callback);
            }
        });
        assertEquals(8, first.get("code").getAsInt());

        signIn(phone);

        JsonObject profile = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.getProfile(callback);
            }
        });
        assertEquals(0, profile.get("code").getAsInt());
        assertEquals("15550177001", profile.getAsJsonObject("profile").get("phone").getAsString());
    }

    @Test
    public void ownProfileIsSavedWithPrivacyAndAvatar() throws Exception {
        signIn("+15550177002");
        final Map<String, String> fields = new TreeMap<>();
        fields.put("nickname", "Dora");
        fields.put("email", "dora@mail.example");
        fields.put("email_p", "none");
        fields.put("city", "Lakeside");
        assertEquals(0, call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.saveProfile(fields, callback);
            }
        }).get("code").getAsInt());

        final File avatar = new File(app.getCacheDir(), "avatar.jpg");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9});
        }
        JsonObject upload = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.uploadAvatar(avatar, callback);
            }
        });
        assertEquals(0, upload.get("code").getAsInt());

        JsonObject profile = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.getProfileById(null, true, callback);
            }
        }).getAsJsonObject("profile");
        assertEquals("Dora", profile.get("nickname").getAsString());
        assertEquals("dora@mail.example", profile.get("email").getAsString());
        assertEquals("none", profile.get("email_p").getAsString());
        assertEquals("Lakeside", profile.get("city").getAsString());
        assertEquals(upload.getAsJsonObject("image").get("s").getAsString(),
                profile.getAsJsonObject("avatar").get("s").getAsString());
    }

    @Test
    public void languageChosenInSettingsIsSentToTheServer() {
        signIn("+15550100102");
        Locale before = Locale.getDefault();
        LocaleHelper.setLocale("de", app, true);
        Locale.setDefault(before);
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
    public void vipsAreListedAndAVipProfileShowsWhatItsOwnerAllows() {
        signIn("+15550177003");
        JsonObject vips = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.getVips(0, callback);
            }
        });
        assertEquals(2, vips.get("count").getAsInt());
        JsonArray list = vips.getAsJsonArray("vips");
        assertEquals("101", list.get(0).getAsJsonObject().get("id").getAsString());
        final String anna = list.get(1).getAsJsonObject().get("id").getAsString();

        JsonObject profile = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.getProfileById(anna, true, callback);
            }
        }).getAsJsonObject("profile");
        assertEquals("Anna", profile.get("nickname").getAsString());
        assertEquals(1, profile.get("vip").getAsInt());
        assertEquals("anna.s", profile.get("skype").getAsString());
        assertFalse("e-mail is private", profile.has("email"));
        assertFalse("phone is for VIPs only", profile.has("phone"));
    }

    @Test
    public void privacyPolicyIsLoadedThroughTheContentRepository() {
        final AtomicReference<Object> page = new AtomicReference<>();
        repository().execute(new PageSpiceRequest(2, null), "policy", 86400000L, new RequestListener<StringResponse>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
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
