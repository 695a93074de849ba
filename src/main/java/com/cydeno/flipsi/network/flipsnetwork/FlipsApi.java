/*
 * Client for the app's HTTP API. Each public call builds a form body sorted by key, usually on a
 * worker thread, and turns it into a three-element request: URL, encoded body and method name.
 * send() posts it through PostTask and turns transport errors into JSON with code 91. A reply with
 * code 1 marks the session dead, queues the request in pendingRequests and starts
 * refreshSession(). That reloads the stored account, and obtainSession() authenticates again with
 * the device hash as password; retryPendingRequests() then rewrites the sessid in each queued body
 * and sends it again. The account field, the sessionDead flag and the queue are shared by all
 * calls, and the account is written on worker threads as well as callback threads.
 */
package com.cydeno.flipsi.network.flipsnetwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.utils.ImageUploader;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.flipsi.utils.PostTask;
import com.cydeno.flipsi.utils.AppUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipsApi {

    /**
     * Sent as dev_os_ver by register().
     */
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Account with net id 0. addSessionId() reloads it every time a request is built, and the
     * refresh path overwrites it. send() needs it non-null, through isSessionValid(), for any
     * request that is not on its exempt list.
     */
    private Account account;

    /**
     * Created by the first getInstance() call; the context passed to later calls is ignored.
     */
    private static FlipsApi instance;
    private AccountStorage accountStore;

    /**
     * Filled by the injection call in the constructor.
     */
    @Inject
    Gson gson;

    private Context context;

    /**
     * Requests waiting for a new session, keyed by the request array itself. Arrays compare by
     * identity, so queuing the same array twice keeps one entry holding the latest callback. The
     * linked map keeps insertion order, so retries go out in the order the requests failed.
     */
    private final Map<String[], ResponseCallback> pendingRequests = Collections.synchronizedMap(new LinkedHashMap<String[], ResponseCallback>());

    /**
     * Cached by getDeviceHash() after the first computation; each request uses this value as its
     * password.
     */
    private String deviceHash;
    /**
     * Set when the server answers code 1 or a call finds no account. Cleared in
     * retryPendingRequests(), or when the auth call of a refresh answers a nonzero code.
     */
    private boolean sessionDead;


    /**
     * Base address of the app's own server. The system property "flipsi.api" (for example
     * "http://127.0.0.1:8080/") points every call at another server.
     */
    public static String getApiBase() {
        return System.getProperty("flipsi.api", "https://api.service.example/");
    }

    private FlipsApi(Context context) {
        // Injection runs before anything else, so gson is set as soon as the constructor returns.
        FlipsApp.getAppComponent().inject(this);
        this.context = context;
        accountStore = AccountStorage.getInstance(context);
    }


    public static FlipsApi getInstance(Context context) {
        if (instance == null) instance = new FlipsApi(context);
        return instance;
    }


    /**
     * The Handler binds to the caller's Looper, so register() must be called from a looper thread.
     * The worker thread builds the body, since getDeviceHash() can block for up to 30 seconds;
     * send() then runs back on the caller's thread. "register" is on send()'s exempt list, so it
     * goes out without an account.
     */
    public void register(final String phone, final FlipsApi.ResponseCallback callback) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {

                String dev_uid = getDeviceHash();

                Map<String, String> post = new TreeMap<String, String>();

                post.put("phone", phone);

                // A language stored in the app settings wins; otherwise the system locale's
                // language code is sent.
                String language = AppPrefs.getLanguage(context);
                if (language == null)
                    language = Locale.getDefault().getLanguage();
                post.put("lang", language);
                post.put("app_ver", String.valueOf(AppUtils.getVersionCode(context)));
                post.put("password", dev_uid);
                post.put("dev_token", "[NO_TOKEN]");
                post.put("dev_os", "ANDROID");
                post.put("dev_os_ver", String.valueOf(sdkVersion));
                post.put("dev_model", getDeviceModel());

                // buildRequest() orders the keys alphabetically, because the map is a TreeMap.
                final String[] request = buildRequest("register", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }


    /**
     * Same worker-then-Handler pattern as register(). obtainSession() also uses this call to get a
     * new session; that works because "auth" is exempt from the session check in send().
     */
    public void authenticate(final String phone, final ResponseCallback callback) {
        LogUtils.log("FlipsAPI auth " + phone);
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String dev_uid = getDeviceHash();
                int appVersion = AppUtils.getVersionCode(context);

                Map<String, String> post = new TreeMap<String, String>();
                post.put("phone", phone);
                post.put("password", dev_uid);
                post.put("app_ver", String.valueOf(appVersion));
                final String[] request = buildRequest("auth", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks the calling thread for the device-hash computation and the round trip. It returns
     * PostTask's raw string with no error mapping, and it does not react to code 1.
     */
    public String authenticateSync(String phone) {
        String dev_uid = getDeviceHash();
        int appVersion = AppUtils.getVersionCode(context);

        Map<String, String> post = new TreeMap<String, String>();
        post.put("phone", phone);
        post.put("password", dev_uid);
        post.put("app_ver", String.valueOf(appVersion));
        String[] request = buildRequest("auth", post);
        return new PostTask().postRequest(request[0], request[1]);
    }


    public void verifyCode(final String phone, final String code, final String regToken, final ResponseCallback callback) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> post = new TreeMap<String, String>();
                post.put("phone", phone);
                post.put("code", code);
                post.put("regtoken", regToken);
                post.put("password", getDeviceHash());
                final String[] request = buildRequest("verify", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    /**
     * Uses an AsyncTask instead of a Thread and Handler: the body is built in doInBackground and
     * sent from onPostExecute. The method name "verify" keeps it exempt from the session check.
     */
    public void verifyFirebase(final String phone, final String regToken, final String idToken, final ResponseCallback callback) {
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected String[] doInBackground(Void... voids) {
                Map<String, String> post = new TreeMap<String, String>();
                post.put("phone", phone);
                post.put("regtoken", regToken);
                post.put("verify_type", "firebase");
                post.put("id_token", idToken);
                post.put("password", getDeviceHash());
                return buildRequest("verify", post);
            }

            @Override
            protected void onPostExecute(String[] request) {
                super.onPostExecute(request);
                send(request, callback);
            }
        }.execute();
    }

    public void registerEmail(final String phone, final String email, final String regToken, final ResponseCallback callback) {
        final Handler uiHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> post = new TreeMap<>();
                post.put("phone", phone);
                post.put("email", email);
                post.put("regtoken", regToken);
                post.put("password", getDeviceHash());
                // Builds its own URL under "api4/" instead of calling buildRequest(). The third
                // element, "register_email", is what lets send() pass it without a session.
                String postString = encodeParams(post, "&", true);
                final String[] request = {getApiBase() + "api4/" + "register_email", postString, "register_email"};
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    /**
     * Fire-and-forget: send() receives a null callback and checks for null before each call it
     * would make.
     */
    public void increaseFirebaseCounter(final String phone) {
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected String[] doInBackground(Void... voids) {
                Map<String, String> post = new TreeMap<>();
                post.put("phone", phone);
                post.put("type", "login");
                post.put("password", getDeviceHash());
                return buildRequest("increase_firebase_counter", post);
            }

            @Override
            protected void onPostExecute(final String[] request) {
                super.onPostExecute(request);
                send(request, null);
            }
        }.execute();
    }

    public void getProfile(final ResponseCallback callback) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> post = new TreeMap<String, String>();

                // Without a stored account no sessid is added; send() then finds no valid session,
                // queues the request and starts a refresh.
                addSessionId(post);

                final String[] request = buildRequest("get_profile", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }


    public void getProfileById(final String id, final boolean extended, final ResponseCallback callback) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> post = new TreeMap<String, String>();

                // id and extended are sent only when given, so a null id leaves the key out
                // entirely.
                if (id != null) {
                    post.put("id", id);
                }

                if (extended) {
                    post.put("extended", "1");
                }

                addSessionId(post);

                final String[] request = buildRequest("get_profile2", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    public void saveProfile(final Map<String, String> params, final ResponseCallback callback) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Adds sessid into the caller's own map, so the caller sees the change after this
                // runs.
                addSessionId(params);

                final String[] request = buildRequest("save_profile2", params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    /**
     * Builds the request for the caller to send itself. It never passes through send(), so it gets
     * no network check, error mapping or session refresh.
     */
    public String[] buildPacketRequest(int packetId) {
        Map<String, String> post = new TreeMap<String, String>();
        addSessionId(post);
        post.put("id", String.valueOf(packetId));
        return buildRequest("get_packet", post);
    }

    public void setLanguage(final String lang, final ResponseCallback callback) {

        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {

                final Map<String, String> post = new TreeMap<String, String>();

                // Unlike the other calls, this one checks for a session first. Without one it
                // answers a plain, non-JSON error string on the caller's thread and makes no
                // request.
                final boolean hasSession = addSessionId(post);

                if (hasSession)
                    post.put("lang", lang);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (hasSession) {
                            final String[] request = buildRequest("set_lang", post);
                            send(request, callback);
                        } else {
                            callback.onResponse("error: Нет данных аккаунта");
                        }
                    }
                });
            }
        }).start();
    }

    public void getDevPayload(final String pid, final ResponseCallback callback) {

        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> post = new TreeMap<String, String>();
                addSessionId(post);
                post.put("pid", pid);

                final String[] request = buildRequest("get_devpayload", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks until the PostTask finishes. It returns true only when the reply's code is 0. Any
     * other code is rethrown as an InterruptedException so that it lands in the same catch path as
     * a parse failure or an interruption, and all three return false. Code 1 does not trigger a
     * session refresh here.
     */
    public boolean verifyPurchase(String orderData, String signature) {
        Map<String, String> post = new TreeMap<String, String>();
        addSessionId(post);
        post.put("purchase_data", orderData);
        post.put("signature", signature);

        String[] request = buildRequest("verify_purchase", post);
        try {
            String verification = new PostTask().execute(request).get();
            JSONObject obj = new JSONObject(verification);
            int code = obj.getInt("code");
            if (code == 0)
                return true;
            else
                throw new InterruptedException("Verification failed. Result: " + verification);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void refillBalance(final String token, final ResponseCallback callback) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> post = new TreeMap<String, String>();
                addSessionId(post);
                post.put("token", token);

                final String[] request = buildRequest("refill_balance", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    public void uploadAvatar(final File file, final ResponseCallback callback) {
        final Map<String, String> params = new TreeMap<>();
        // Uploads through an ImageUploader subclass instead of send(), so no network check or
        // pending queue applies. The sessid is added to params in the background step, just before
        // the upload.
        new ImageUploader(getApiBase() + "api5//upload_avatar2", file, "avatar.jpg", params, 5242880) {

            @Override
            protected String doInBackground(Void... voids) {
                return uploadInBackground(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            @Override
            protected String uploadInBackground(Void... voids) {
                addSessionId(params);
                return super.uploadInBackground(voids);
            }

            @Override
            protected void handleResult(String result) {
                LogUtils.log("FlipsAPI uploadAvatar result=" + result);
                // A transport error becomes {'code':91}, written with single quotes and no
                // userErrorCode, unlike errorJson().
                if (result.startsWith("error")) {
                    result = "{'code':" + 91 + "}";
                } else {
                    JsonObject fullResponse = new JsonParser().parse(result).getAsJsonObject();
                    int code = fullResponse.get("code").getAsInt();
                    // On code 1 the upload is retried from scratch after the refresh, and again
                    // each time the server answers code 1. If the refresh ends with no account,
                    // the caller gets {'code':403}. When obtainSession() gets a nonzero code,
                    // onComplete is never called, and the caller gets no reply.
                    if (code == 1) {
                        //session die, upload avatar again after session refresh
                        refreshSession(new SessionRefreshCallback() {
                            @Override
                            public void onComplete() {
                                if (account == null) {
                                    callback.onResponse("{'code':403}");
                                } else {
                                    uploadAvatar(file, callback);
                                }
                            }
                        });
                        return;
                    }
                }
                callback.onResponse(result);
            }
        }.execute();
    }

    public void uploadImage(final File file, final ResponseCallback callback) {
        final Map<String, String> params = new TreeMap<>();
        // Same flow as uploadAvatar(), with the upload_image endpoint and an image.jpg file name.
        new ImageUploader(getApiBase() + "api5//upload_image", file, "image.jpg", params, 5242880) {

            @Override
            protected String doInBackground(Void... voids) {
                return uploadInBackground(voids);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            @Override
            protected String uploadInBackground(Void... voids) {
                addSessionId(params);
                return super.uploadInBackground(voids);
            }

            @Override
            protected void handleResult(String result) {
                LogUtils.log("FlipsAPI uploadImage result=" + result);
                if (result.startsWith("error")) {
                    result = "{'code':" + 91 + "}";
                } else {
                    JsonObject fullResponse = new JsonParser().parse(result).getAsJsonObject();
                    int code = fullResponse.get("code").getAsInt();
                    if (code == 1) {
                        //session die, upload image again after session refresh
                        refreshSession(new SessionRefreshCallback() {
                            @Override
                            public void onComplete() {
                                if (account == null) {
                                    callback.onResponse("{'code':403}");
                                } else {
                                    uploadImage(file, callback);
                                }
                            }
                        });
                        return;
                    }
                }
                callback.onResponse(result);
            }
        }.execute();
    }

    /**
     * Synchronous. tsLimit adds ts_only=1. A transport error string becomes errorJson() with the
     * parsed code, and a code 1 reply is returned unchanged, with no refresh.
     */
    public String getMultiusers(boolean tsLimit) {
        Map<String, String> post = new TreeMap<>();
        addSessionId(post);
        if (tsLimit) post.put("ts_only", "1");
        String[] request = buildRequest("get_multiusers", post);
        String result = new PostTask().postRequest(request[0], request[1]);
        return result.startsWith("error") ? errorJson(parseErrorCode(result)) : result;
    }

    /**
     * Synchronous counterpart for saving. mix goes out as the "mus" field, and errors map the same
     * way as in getMultiusers().
     */
    public String saveMultiusers(String mix) {
        Map<String, String> post = new TreeMap<>();
        addSessionId(post);
        post.put("mus", mix);
        String[] request = buildRequest("save_multiusers", post);
        String result = new PostTask().postRequest(request[0], request[1]);
        return result.startsWith("error") ? errorJson(parseErrorCode(result)) : result;
    }

    public void getVips(final int offset, final ResponseCallback callback) {
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> post = new TreeMap<>();
                post.put("offset", String.valueOf(offset));
                addSessionId(post);
                final String[] request = buildRequest("get_vips2", post);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        send(request, callback);
                    }
                });
            }
        }).start();
    }

    /**
     * Element 0 is the URL, with the method name after "api5//". Element 1 is the encoded body.
     * Element 2 is the bare method name, which send() checks against its exempt list. For example,
     * phone, password and app_ver produce a body ordered "app_ver=…&password=…&phone=…".
     */
    private String[] buildRequest(String method, Map<String, String> paramMap) {
        String params = encodeParams(paramMap, "&", true);
        return new String[]{getApiBase() + "api5//" + method, params, method};
    }

    /**
     * Reloads the account from storage on every call and stores it in the shared field, so a
     * missing account leaves account null and send() treats the session as invalid. It returns
     * true only when both the account and its session handle exist.
     */
    private boolean addSessionId(Map<String, String> post) {
        boolean hasSession = false;
        account = accountStore.getAccountByNetId(0);
        if (account != null) {
            String session_handle = account.getSession_handle();
            if (session_handle != null) {
                hasSession = true;
                post.put("sessid", session_handle);
            }
        }
        return hasSession;
    }

    /**
     * Joins entries as key=value in the map's own order. Values are URL-encoded as UTF-8, so a
     * value "+7 900" becomes "phone=%2B7+900". Entries with a null value are left out and reported
     * to Flurry instead.
     */
    private String encodeParams(Map<String, String> params, String separator, boolean bEncode) {
        Set<Map.Entry<String, String>> set = params.entrySet();
        Iterator<Map.Entry<String, String>> it = set.iterator();
        StringBuilder mapString = new StringBuilder();


        while (it.hasNext()) {

            Map.Entry<String, String> param = it.next();
            if (param.getValue() != null) {
                String value = null;

                if (bEncode) {
                    try {
                        value = URLEncoder.encode(param.getValue(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    value = param.getValue();
                }

                mapString.append(param.getKey() + "=" + value);
                if (it.hasNext()) {
                    mapString.append(separator);
                }

            } else {
                FlurryAgent.onError("NULL_param_error", "FlipsApi getMapString. Param " + param.getKey() + " is NULL", new IllegalArgumentException());
            }


        }

        return mapString.toString();
    }

    /**
     * Computed once, then served from the cache. The device id, MAC address and Android ID each
     * pass through PayloadCodec.encodePayload; the concatenation is passed back through
     * decodePayload, then every "/" becomes "_" and every "=" becomes "-", so "a/b=" gives "a_b-".
     * Without a TelephonyManager the literal string "null" stands in for the device id.
     */
    private String getDeviceHash() {
        if (deviceHash != null)
            return deviceHash;
        else {
            StringBuilder sb = new StringBuilder();

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager != null ? telephonyManager.getDeviceId() : "null";
            String macAddress = getMacAddress();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            sb.append(PayloadCodec.encodePayload(deviceId));
            sb.append(PayloadCodec.encodePayload(macAddress));
            sb.append(PayloadCodec.encodePayload(androidId));

            String s = PayloadCodec.decodePayload(sb.toString());

            deviceHash = s.replaceAll("/", "_").replaceAll("=", "-");
            return deviceHash;


        }

    }

    /**
     * Has four outcomes. A MAC in the current connection info is returned with its colons
     * stripped, so "AA:BB:CC" gives "AABBCC". Without a WifiManager it returns the string "null".
     * Wi-Fi on but no MAC returns a real null. Wi-Fi off takes the wait path below. This must run
     * off the main thread: both the receiver and the 30-second timeout count the latch down on the
     * main looper, so waiting there would never end.
     */
    private String getMacAddress() {
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (manager == null)
            return "null";
        boolean wasEnabled = false;
        WifiInfo wifiInfo = manager.getConnectionInfo();
        String macAddress;
        if (wifiInfo != null && wifiInfo.getMacAddress() != null)
            return wifiInfo.getMacAddress().replaceAll(":", "");
        else if (!manager.isWifiEnabled()) {
            // Wi-Fi is off: switch it on and wait up to 30 seconds to read the MAC address
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    switch (state) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            countDownLatch.countDown();
                            break;
                    }
                }
            };
            context.registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            // Marks that this method switched Wi-Fi on, so that it switches it off again before
            // returning a MAC.
            wasEnabled = true;
            manager.setWifiEnabled(true);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countDownLatch.countDown();
                }
            }, 30000);

            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            context.unregisterReceiver(broadcastReceiver);
            wifiInfo = manager.getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getMacAddress() == null)
                return "null";
            macAddress = wifiInfo.getMacAddress().replaceAll(":", "");

        } else
            macAddress = null;

        if (wasEnabled)
            manager.setWifiEnabled(false);

        return macAddress;
    }

    public static String getDeviceModel() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // Compares case-sensitively. Manufacturer "acme" with model "X1" gives "Acme X1", and
        // model "acme X1" gives "Acme X1" without repeating the manufacturer.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Null or empty input gives "", and only the first character is changed.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }


    /**
     * Runs on the thread that calls it, which is the caller's looper thread in the async calls. It
     * checks the network first; with no network, callers get errorJson(100) with no request made.
     * Next it requires a valid session unless the method is on the exempt list. Without one, the
     * request is queued, and a refresh starts only if none is already marked as running.
     */
    private void send(final String[] request, final ResponseCallback callback) {


        if (!AppUtils.isNetworkAvailable(context)) {
            LogUtils.log("FlipsAPI.sendPOST CONNECTION_ERROR ");
            if (callback != null)
                callback.onResponse(errorJson(100));
            return;
        }

        if (isSessionValid() || request[2].equals("auth") || request[2].equals("register") ||
                request[2].equals("register_email") ||
                request[2].equals("verify") || request[2].equals("privacy_policy") || request[2].equals("get_auth_provider") ||
                request[2].equals("increase_firebase_counter")) {

            new PostTask() {

                @Override
                protected void onPostExecute(String result) {
                    deliverResult(result);
                }

                @Override
                protected void deliverResult(String result) {
                    super.deliverResult(result);
                    // PostTask reports transport failures as strings starting with "error";
                    // parseErrorCode() pulls the number out for userErrorCode.
                    if (result.startsWith("error")) {
                        int parsedCode = parseErrorCode(result);
                        if (callback != null)
                            callback.onResponse(errorJson(parsedCode));
                    } else {
                        JsonObject fullResponse = new JsonParser().parse(result).getAsJsonObject();
                        int code = fullResponse.get("code").getAsInt();

                        // Exempt methods are queued here too if the server answers code 1. Every
                        // code 1 reply starts its own refresh, even when one is already running.
                        if (code == 1) {
                            //session die, refresh session
                            sessionDead = true;
                            pendingRequests.put(request, callback);

                            refreshSession(null);

                        } else {
                            if (callback != null) callback.onResponse(result);
                            // the session id is masked before logging
                            LogUtils.log("FlipsAPI.sendPOST.Ответ от сервера= " + result.replaceAll("(sessid\\W+)[^\"',}]+", "$1***"));
                        }
                    }
                }


            }.execute(request);
        } else {
            LogUtils.log("FlipsAPI.sendPOST SESSION DIE");
            pendingRequests.put(request, callback);
            if (!sessionDead) {
                sessionDead = true;
                refreshSession(null);
            }
        }
    }

    /**
     * Takes the first run of digits directly followed by a colon, so "error 404: Not Found" gives
     * 404. With no such digits the result is 0.
     */
    protected int parseErrorCode(String result) {
        int code = 0;
        String errorCode = "(\\d+)(?=:)";
        Pattern pattern = Pattern.compile(errorCode);
        Matcher matcher = pattern.matcher(result);
        if (matcher.find()) {
            code = Integer.valueOf(matcher.group(0));
        }
        return code;
    }

    /**
     * The top-level code is always 91, and the specific cause goes in userErrorCode. For example,
     * errorJson(100) gives {"code":91,"userErrorCode":100}.
     */
    private String errorJson(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 91);
        o.addProperty("userErrorCode", code);
        return o.toString();
    }

    /**
     * Checks only the flag and that an account is loaded. Neither the session handle nor its
     * expiry is looked at.
     */
    private boolean isSessionValid() {
        return !sessionDead && account != null;
    }


    /**
     * Receives one string per call: the server's JSON, or an error JSON or string built in this
     * class.
     */
    public interface ResponseCallback {
        void onResponse(String response);
    }

    /**
     * Only lasts until the next request is built, because addSessionId() reloads the account from
     * storage.
     */
    public void setAccount(Account account) {
        this.account = account;
    }


    /**
     * Loads the account asynchronously. Without an account the callback, if given, is told at once
     * and the queue is left as it is. Otherwise obtainSession() takes over, and the callback is
     * reached only after a successful re-authentication.
     */
    protected void refreshSession(final SessionRefreshCallback callback) {

        LogUtils.log("FlipsAPI START refreshSession");

        accountStore.getAccountByNetIdAsync(0, new AccountStorage.AccountCallback() {
            @Override
            public void onAccountResult(Account result) {
                account = result;
                if (account != null) {
                    obtainSession(callback);
                } else if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    private void retryPendingRequests() {
        // Cleared before resending, so that send() lets the queued requests through instead of
        // queuing them again.
        sessionDead = false;
        if (pendingRequests.size() != 0) {
            Iterator<Map.Entry<String[], ResponseCallback>> i = pendingRequests.entrySet().iterator();

            // put the new session id into each pending request before sending it again
            String sessionPattern = "(sessid=[^&]+)";
            Pattern pattern = Pattern.compile(sessionPattern);
            while (i.hasNext()) {
                Map.Entry<String[], ResponseCallback> pair = i.next();
                String[] request = pair.getKey();
                Matcher matcher = pattern.matcher(request[1]);
                if (matcher.find()) {
                    request[1] = matcher.replaceFirst("sessid=" + account.getSession_handle());
                } else {
                    request[1] = request[1] + (request[1].isEmpty() ? "" : "&") + "sessid=" + account.getSession_handle();
                }
                send(request, pair.getValue());
                // Each entry is removed after it is resent, and clear() below drops anything still
                // left.
                i.remove();
            }

            pendingRequests.clear();
        }
    }



    private void obtainSession(final SessionRefreshCallback callback) {
        // Goes through authenticate(), which is allowed without a session. Any code other than 0
        // clears sessionDead so a later request can start a new refresh; a reply with no sessid
        // leaves the queue waiting and sessionDead set. In both cases the callback is not called.
        authenticate(account.getPhone(), new ResponseCallback() {
            @Override
            public void onResponse(String result) {
                JsonObject fullResponse = new JsonParser().parse(result).getAsJsonObject();
                int code = fullResponse.get("code").getAsInt();
                switch (code) {
                    case 0:

                        if (fullResponse.has("sessid")) {

                            account.setSession_handle(fullResponse.get("sessid").getAsString());
                            // The server sends the expiry in seconds and the account stores
                            // milliseconds, so 60 becomes 60000.
                            account.setExpires_in(fullResponse.get("sess_expired_at").getAsLong() * 1000L);
                            accountStore.updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
                                @Override
                                public void onAccountUpdated(Account account) {
                                    FlipsApi.this.account = account;
                                    retryPendingRequests();
                                    if (callback != null) callback.onComplete();
                                }
                            });

                        }
                        break;
                    default:
                        sessionDead = false;
                        break;
                }
            }
        });
    }



}
