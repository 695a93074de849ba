/*
 * Stand-in for the Flipsi back end, the app's own HTTP API (FlipsApi's form POSTs to
 * <base>api5//<method> and <base>api4/register_email, ImageUploader's multipart uploads,
 * PacketDownloader's get_packet and the Retrofit FlipsApiInterface's get_products,
 * purchase_product and privacy_policy), which cannot be reached here. It listens on 127.0.0.1 in the
 * JVM that runs the app, keeps its state in memory starting from server-data.json beside this
 * file, and computes every reply from that state and the request. start() points FlipsApi at it
 * through the system property "flipsi.api". Under files/ it also serves the placeholder images and
 * media (FILES_DIR) whose addresses the networks and image search stand-ins hand out.
 */
package com.cydeno.stub.server;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FlipsServer {

    private static final String DATA_FILE = "stubs/com/cydeno/stub/server/server-data.json";

    /** Placeholder files served under files/ besides the uploads: the networks' images and media. */
    public static final String FILES_DIR = "stubs/com/cydeno/stub/server/files/";

    /** Methods answered only with a live sessid; any other method needs none. */
    private static final List<String> SESSION_METHODS = Arrays.asList("get_profile", "get_profile2",
            "save_profile2", "set_lang", "upload_avatar2", "upload_image", "get_vips2",
            "verify_purchase", "refill_balance", "get_multiusers", "save_multiusers", "get_products",
            "purchase_product");

    /** Profile fields save_profile2 stores, each with the privacy key that guards it (null: none). */
    private static final String[][] FIELDS = {{"nickname", "nickname", null}, {"status", "status", null},
            {"email", "email", "email_p"}, {"country", "country", "address_p"}, {"city", "city", "address_p"},
            {"skype", "skype", "skype_p"}, {"viber", "viber", "viber_p"}, {"site1", "site1_url", "site1_p"},
            {"video", "video_url", "video_p"}};

    private static final List<String> PRIVACY_KEYS = Arrays.asList("photos_p", "phone_p", "email_p",
            "address_p", "skype_p", "viber_p", "site1_p", "video_p");

    /** The server last started and not stopped, whose sessions the networks stand-in accepts. */
    private static FlipsServer running;

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Registration> registrations = new HashMap<>();
    private final Map<String, Integer> firebaseCounters = new HashMap<>();
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, String> pages = new HashMap<>();
    private final Map<String, Integer> coinsBySku = new HashMap<>();
    private final Map<String, Purchase> purchasesByToken = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileOwners = new HashMap<>();
    private long sessionSeconds;
    private int nextUid = 1;

    private static class User {
        String uid;
        String phone;
        String lang;
        boolean vip;
        int balance;
        String avatar;
        String[] photos = {"", "", ""};
        Set<String> devices = new HashSet<>();
        Map<String, String> fields = new TreeMap<>();
        Map<String, String> privacy = new TreeMap<>();
        /** Product id to the end of its subscription in seconds, 0 for a product bought for good. */
        Map<Integer, Long> purchased = new LinkedHashMap<>();
        String multiusers;
        long multiusersTime;
    }

    private static class Session {
        String uid;
        long expiresAt;
    }

    private static class Registration {
        String phone;
        String password;
        String lang;
        String code;
        String email;
    }

    private static class Purchase {
        String uid;
        String sku;
        boolean credited;
    }

    private FlipsServer(JsonObject data) throws IOException {
        sessionSeconds = data.get("session_seconds").getAsLong();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("coins").entrySet())
            coinsBySku.put(e.getKey(), e.getValue().getAsInt());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("pages").entrySet())
            pages.put(e.getKey(), e.getValue().getAsString());
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject o = element.getAsJsonObject();
            User user = new User();
            user.uid = o.get("uid").getAsString();
            user.phone = digits(o.get("phone").getAsString());
            user.lang = string(o, "lang");
            user.vip = o.has("vip") && o.get("vip").getAsInt() == 1;
            user.balance = o.has("balance") ? o.get("balance").getAsInt() : 0;
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("profile").entrySet())
                (e.getKey().endsWith("_p") ? user.privacy : user.fields).put(e.getKey(), e.getValue().getAsString());
            if (o.has("purchased"))
                for (JsonElement id : o.getAsJsonArray("purchased")) user.purchased.put(id.getAsInt(), 0L);
            users.put(user.uid, user);
            nextUid = Math.max(nextUid, Integer.parseInt(user.uid) + 1);
        }
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject o = element.getAsJsonObject();
            int id = o.get("id").getAsInt();
            products.put(id, o);
            files.put("product" + id + ".png", png(96, 96, color(o)));
            for (JsonObject item : items(o))
                files.put(itemKey(id, item), png(item.get("width").getAsInt(), item.get("height").getAsInt(), color(item)));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /**
     * Starts a server with the starting data and sets "flipsi.api" to its address.
     */
    public static FlipsServer start() throws IOException {
        InputStream in = FlipsServer.class.getResourceAsStream("server-data.json");
        if (in == null) in = new FileInputStream(DATA_FILE);
        JsonObject data;
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        }
        FlipsServer server = new FlipsServer(data);
        System.setProperty("flipsi.api", server.getBaseUrl());
        running = server;
        return server;
    }

    public void stop() {
        if (getBaseUrl().equals(System.getProperty("flipsi.api"))) System.clearProperty("flipsi.api");
        http.stop(0);
        if (running == this) running = null;
    }

    /**
     * The profile (uid, nickname, phone) of the user of a still valid session of the running
     * server, or null: the Flipsi chat network of the networks stand-in signs its accounts in with
     * it, as the Flipsi API and chat network are one service.
     */
    public static JsonObject sessionProfile(String sessid) {
        FlipsServer server = running;
        if (server == null) return null;
        synchronized (server) {
            User user = server.sessionUser(sessid);
            return user == null ? null : profile(user.uid);
        }
    }

    /**
     * The current profile (uid, nickname, phone) of a user of the running server, or null: the
     * Flipsi chat network of the networks stand-in names its users by it.
     */
    public static JsonObject profile(String uid) {
        FlipsServer server = running;
        if (server == null) return null;
        synchronized (server) {
            User user = server.users.get(uid);
            if (user == null) return null;
            JsonObject profile = new JsonObject();
            profile.addProperty("uid", user.uid);
            profile.addProperty("nickname", user.fields.get("nickname"));
            profile.addProperty("phone", user.phone);
            return profile;
        }
    }

    /** For example "http://127.0.0.1:40123/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The code the last register or register_email for this phone sent by "SMS" or e-mail. */
    public synchronized String getIssuedCode(String phone) {
        String code = null;
        for (Registration r : registrations.values()) if (r.phone.equals(digits(phone))) code = r.code;
        return code;
    }

    /** Lifetime of sessions handed out from now on. */
    public synchronized void setSessionSeconds(long seconds) {
        sessionSeconds = seconds;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            if (type != null && type.startsWith("multipart/form-data")) file = parseMultipart(body, type, params);
            else parseForm(new String(body, "UTF-8"), params);

            if (path.startsWith("/files/")) {
                byte[] bytes = files.containsKey(method) ? files.get(method) : placeholder(method);
                if (bytes == null) send(exchange, 404, "text/plain", "no such file".getBytes("UTF-8"));
                else send(exchange, 200, URLConnection.guessContentTypeFromName(method), bytes);
            } else if (method.equals("get_packet")) {
                sendPacket(exchange, params);
            } else if (method.equals("privacy_policy")) {
                String html = pages.get(params.containsKey("page_id") ? params.get("page_id") : params.get("account_id"));
                if (html == null) send(exchange, 404, "text/plain", "no such page".getBytes("UTF-8"));
                else send(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
            } else {
                JsonObject reply = answer(method, params, file);
                if (reply == null) send(exchange, 404, "text/plain", ("no method " + method).getBytes("UTF-8"));
                else send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private JsonObject answer(String method, Map<String, String> p, byte[] file) throws IOException {
        switch (method) {
            case "register":
                return register(p);
            case "auth":
                return auth(p);
            case "verify":
                return verify(p);
            case "register_email":
                return registerEmail(p);
            case "increase_firebase_counter":
                String phone = digits(p.get("phone"));
                Integer count = firebaseCounters.get(phone);
                firebaseCounters.put(phone, count == null ? 1 : count + 1);
                return code(0, "count", firebaseCounters.get(phone));
        }
        if (!SESSION_METHODS.contains(method)) return null;
        User user = sessionUser(p.get("sessid"));
        if (user == null) return code(1);
        switch (method) {
            case "get_profile":
                return getProfile(user);
            case "get_profile2":
                return getProfile2(user, p);
            case "save_profile2":
                return saveProfile(user, p);
            case "set_lang":
                if (p.get("lang") == null) return code(3);
                user.lang = p.get("lang");
                return code(0, "lang", user.lang);
            case "upload_avatar2":
            case "upload_image":
                return upload(user, method.equals("upload_avatar2"), file);
            case "get_vips2":
                return getVips(p);
            case "verify_purchase":
                return verifyPurchase(user, p);
            case "refill_balance":
                Purchase bought = purchasesByToken.get(p.get("token"));
                if (bought == null || !bought.uid.equals(user.uid) || bought.credited || !coinsBySku.containsKey(bought.sku))
                    return code(403);
                bought.credited = true;
                user.balance += coinsBySku.get(bought.sku);
                return code(0, "balance", user.balance);
            case "get_multiusers":
                JsonObject reply = code(0);
                if (user.multiusers != null) {
                    reply.addProperty("timestamp", user.multiusersTime);
                    if (!"1".equals(p.get("ts_only"))) reply.addProperty("data", user.multiusers);
                }
                return reply;
            case "save_multiusers":
                if (p.get("mus") == null) return code(3);
                user.multiusers = p.get("mus");
                user.multiusersTime = now();
                return code(0, "timestamp", user.multiusersTime);
            case "get_products":
                return content(user);
            case "purchase_product":
                return purchaseProduct(user, p);
            default:
                return null;
        }
    }

    private JsonObject register(Map<String, String> p) {
        String phone = digits(p.get("phone"));
        if (phone.length() < 7 || phone.length() > 15) return code(17);
        if (p.get("password") == null) return code(3);
        User user = userByPhone(phone);
        if (user != null && user.devices.contains(p.get("password"))) return code(6);
        Registration registration = new Registration();
        registration.phone = phone;
        registration.password = p.get("password");
        registration.lang = p.get("lang");
        registration.code = String.valueOf(100000 + random.nextInt(900000));
        String regtoken = token();
        registrations.put(regtoken, registration);
        return code(0, "regtoken", regtoken);
    }

    /** Only a phone verified on this device (password is the device hash) gets a session. */
    private JsonObject auth(Map<String, String> p) {
        User user = userByPhone(digits(p.get("phone")));
        if (user == null || !user.devices.contains(p.get("password"))) return code(8);
        Session session = new Session();
        session.uid = user.uid;
        session.expiresAt = now() + sessionSeconds;
        String sessid = token();
        sessions.put(sessid, session);
        JsonObject reply = code(0, "uid", user.uid);
        reply.addProperty("sessid", sessid);
        reply.addProperty("sess_expired_at", session.expiresAt);
        return reply;
    }

    /**
     * Accepts the sign-in stand-in's ID token "firebase-stub:<phone>" or the code this server
     * issued, for the regtoken of the same phone and device. A new phone becomes a new user.
     */
    private JsonObject verify(Map<String, String> p) {
        String regtoken = p.get("regtoken");
        Registration registration = registrations.get(regtoken);
        String phone = digits(p.get("phone"));
        if (registration == null || !registration.phone.equals(phone) || !registration.password.equals(p.get("password")))
            return code(9);
        String idToken = p.get("id_token");
        boolean verified = "firebase".equals(p.get("verify_type"))
                ? idToken != null && idToken.startsWith("firebase-stub:") && digits(idToken.substring(14)).equals(phone)
                : registration.code.equals(p.get("code"));
        if (!verified) return code(9);
        registrations.remove(regtoken);
        User user = userByPhone(phone);
        if (user == null) {
            user = new User();
            user.uid = String.valueOf(nextUid++);
            user.phone = phone;
            users.put(user.uid, user);
        }
        user.devices.add(registration.password);
        if (registration.lang != null) user.lang = registration.lang;
        if (registration.email != null) user.fields.put("email", registration.email);
        return code(0, "uid", user.uid);
    }

    private JsonObject registerEmail(Map<String, String> p) {
        Registration registration = registrations.get(p.get("regtoken"));
        if (registration == null || !registration.phone.equals(digits(p.get("phone")))) return code(9);
        String email = p.get("email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return code(6);
        User owner = userByEmail(email);
        if (owner != null && !owner.phone.equals(registration.phone)) return code(65);
        registration.email = email;
        registration.code = String.valueOf(100000 + random.nextInt(900000));
        return code(66, "email", email);
    }

    private JsonObject getProfile(User user) {
        JsonObject profile = new JsonObject();
        for (Map.Entry<String, String> e : user.fields.entrySet()) profile.addProperty(e.getKey(), e.getValue());
        profile.addProperty("phone", user.phone);
        if (user.avatar != null) profile.addProperty("avatar_url", url(user.avatar));
        profile.addProperty("vip", user.vip ? 1 : 0);
        if (user.lang != null) profile.addProperty("lang", user.lang);
        JsonObject reply = code(0);
        reply.add("profile", profile);
        return reply;
    }

    /**
     * The user "id" (the caller when absent) as the caller may see it: a field whose privacy is
     * "none" is left out, and "vips" shows it to VIP callers only. The owner sees all of it and
     * the privacy settings too.
     */
    private JsonObject getProfile2(User viewer, Map<String, String> p) {
        User user = p.get("id") == null ? viewer : users.get(p.get("id"));
        if (user == null) return code(3);
        JsonObject profile = new JsonObject();
        for (String[] field : FIELDS) {
            String value = user.fields.get(field[0]);
            if (value != null && visible(user, viewer, field[2])) profile.addProperty(field[1], value);
        }
        if (visible(user, viewer, "phone_p")) profile.addProperty("phone", user.phone);
        if (user.avatar != null) profile.add("avatar", image(user.avatar, false));
        for (int i = 0; i < 3; i++)
            if (!user.photos[i].isEmpty() && visible(user, viewer, "photos_p"))
                profile.add("photo" + (i + 1), image(user.photos[i], true));
        profile.addProperty("vip", user.vip ? 1 : 0);
        if (user == viewer)
            for (Map.Entry<String, String> e : user.privacy.entrySet()) profile.addProperty(e.getKey(), e.getValue());
        JsonObject reply = code(0);
        reply.add("profile", profile);
        return reply;
    }

    private boolean visible(User user, User viewer, String privacyKey) {
        String privacy = privacyKey == null ? null : user.privacy.get(privacyKey);
        return user == viewer || privacy == null || privacy.equals("all") || (privacy.equals("vips") && viewer.vip);
    }

    /**
     * Sent fields are stored and empty ones cleared; photo1..3 are access keys of the caller's own
     * upload_image files. Codes: 19 empty nickname, 23 e-mail of another user, 3 bad key or privacy.
     */
    private JsonObject saveProfile(User user, Map<String, String> p) {
        String nickname = p.get("nickname");
        if (nickname != null && nickname.trim().isEmpty()) return code(19);
        String email = p.get("email");
        if (email != null && !email.isEmpty() && userByEmail(email) != null && userByEmail(email) != user) return code(23);
        for (int i = 1; i <= 3; i++) {
            String key = p.get("photo" + i);
            if (key != null && !key.isEmpty() && !user.uid.equals(fileOwners.get(key))) return code(3);
        }
        for (String key : PRIVACY_KEYS)
            if (p.containsKey(key) && !Arrays.asList("all", "vips", "none").contains(p.get(key))) return code(3);
        for (String[] field : FIELDS) {
            String value = p.get(field[0]);
            if (value == null) continue;
            if (value.isEmpty()) user.fields.remove(field[0]);
            else user.fields.put(field[0], value);
        }
        for (String key : PRIVACY_KEYS) if (p.containsKey(key)) user.privacy.put(key, p.get(key));
        for (int i = 1; i <= 3; i++) if (p.containsKey("photo" + i)) user.photos[i - 1] = p.get("photo" + i);
        return code(0);
    }

    /** Keeps the file in memory and answers its address on this server. */
    private JsonObject upload(User user, boolean avatar, byte[] file) {
        if (file == null || file.length == 0) return code(3);
        String key = token() + ".jpg";
        files.put(key, file);
        fileOwners.put(key, user.uid);
        if (avatar) user.avatar = key;
        JsonObject reply = code(0);
        reply.add("image", image(key, !avatar));
        return reply;
    }

    /** VIP users 20 at a time from "offset". */
    private JsonObject getVips(Map<String, String> p) {
        int offset = p.get("offset") == null ? 0 : Integer.parseInt(p.get("offset"));
        JsonArray vips = new JsonArray();
        int index = 0;
        for (User user : users.values()) {
            if (!user.vip) continue;
            if (index >= offset && vips.size() < 20) {
                JsonObject vip = new JsonObject();
                vip.addProperty("id", user.uid);
                vips.add(vip);
            }
            index++;
        }
        JsonObject reply = code(0, "count", index);
        reply.add("vips", vips);
        return reply;
    }

    /**
     * Accepts purchase data only when Google Play (the billing stand-in) holds it, with its
     * signature, as a paid purchase; its purchaseToken then belongs to the first user who sent it.
     */
    private JsonObject verifyPurchase(User user, Map<String, String> p) {
        JsonObject data;
        try {
            data = new JsonParser().parse(p.get("purchase_data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return code(3);
        }
        String token = string(data, "purchaseToken");
        if (token == null || !InAppBillingService.isOwnedPurchase(p.get("purchase_data"), p.get("signature")))
            return code(403);
        Purchase purchase = purchasesByToken.get(token);
        if (purchase == null) {
            purchase = new Purchase();
            purchase.uid = user.uid;
            purchase.sku = string(data, "productId");
            purchasesByToken.put(token, purchase);
        }
        return code(purchase.uid.equals(user.uid) ? 0 : 403);
    }

    /** Code 28 when the coins are short; a product owned for good is not charged again. */
    private JsonObject purchaseProduct(User user, Map<String, String> p) {
        JsonObject product = p.get("id") == null ? null : products.get(Integer.valueOf(p.get("id")));
        if (product == null) return code(3);
        int id = product.get("id").getAsInt();
        boolean subscription = product.has("need_subscr") && product.get("need_subscr").getAsInt() == 1;
        Long until = user.purchased.get(id);
        if (until != null && !subscription) return content(user);
        int price = product.get("price").getAsInt();
        if (user.balance < price) return code(28);
        user.balance -= price;
        long from = until == null ? now() : Math.max(now(), until);
        user.purchased.put(id, subscription ? from + product.get("subscr_days").getAsLong() * 86400 : 0L);
        return content(user);
    }

    private JsonObject content(User user) {
        JsonArray items = new JsonArray();
        for (JsonObject product : products.values()) {
            int id = product.get("id").getAsInt();
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "name", "descr", "price", "rating", "category", "created", "need_subscr"})
                if (product.has(key)) item.add(key, product.get(key));
            item.addProperty("icon", url("product" + id + ".png"));
            item.addProperty("icon_s", url("product" + id + ".png"));
            JsonArray previews = new JsonArray();
            for (JsonObject part : items(product)) previews.add(new JsonPrimitive(url(itemKey(id, part))));
            item.add("previews", previews);
            items.add(item);
        }
        JsonArray purchased = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        for (Map.Entry<Integer, Long> e : user.purchased.entrySet()) {
            JsonObject product = products.get(e.getKey());
            JsonObject bought = new JsonObject();
            bought.addProperty("id", e.getKey());
            if (product != null) bought.addProperty("name", product.get("name").getAsString());
            bought.addProperty("need_subscr", e.getValue() != 0 ? 1 : 0);
            if (e.getValue() != 0) bought.addProperty("subscr_to", format.format(new Date(e.getValue() * 1000)));
            purchased.add(bought);
        }
        JsonObject reply = code(0, "balance", user.balance);
        reply.add("items", items);
        reply.add("purchased", purchased);
        return reply;
    }

    /**
     * The zip PacketDownloader unpacks: manifest.json ({package{id, type, base_path}, and for
     * stickers stickers_icon_active/inactive{file} and stickers[]{id, file, width, height}}) and
     * the images under data/, or for backgrounds backgrounds/<name>/<name>.jpg.
     */
    private void sendPacket(HttpExchange exchange, Map<String, String> p) throws IOException {
        User user = sessionUser(p.get("sessid"));
        JsonObject product = p.get("id") == null ? null : products.get(Integer.valueOf(p.get("id")));
        if (user == null || product == null) {
            send(exchange, user == null ? 401 : 404, "text/plain", "no session or no such packet".getBytes("UTF-8"));
            return;
        }
        int id = product.get("id").getAsInt();
        Long until = user.purchased.get(id);
        if (until == null || (until != 0 && until < now())) {
            send(exchange, 403, "text/plain", "packet not bought".getBytes("UTF-8"));
            return;
        }
        boolean stickers = product.has("stickers");
        String base = stickers ? "data" : "backgrounds";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        JsonObject manifest = new JsonObject();
        JsonObject pack = new JsonObject();
        pack.addProperty("id", id);
        pack.addProperty("type", stickers ? "sticker" : "background");
        pack.addProperty("base_path", base);
        manifest.add("package", pack);
        zipEntry(zip, base + "/", null);
        if (stickers) {
            JsonArray list = new JsonArray();
            for (JsonObject part : items(product)) {
                JsonObject sticker = new JsonObject();
                sticker.addProperty("id", part.get("id").getAsString());
                sticker.addProperty("file", part.get("id").getAsString() + ".png");
                sticker.add("width", part.get("width"));
                sticker.add("height", part.get("height"));
                list.add(sticker);
                zipEntry(zip, base + "/" + part.get("id").getAsString() + ".png", files.get(itemKey(id, part)));
            }
            manifest.add("stickers", list);
            for (String state : new String[]{"active", "inactive"}) {
                JsonObject icon = new JsonObject();
                icon.addProperty("file", "tab_" + state + ".png");
                manifest.add("stickers_icon_" + state, icon);
                zipEntry(zip, base + "/tab_" + state + ".png", files.get("product" + id + ".png"));
            }
        } else {
            for (JsonObject part : items(product)) {
                String name = part.get("name").getAsString();
                zipEntry(zip, base + "/" + name + "/", null);
                zipEntry(zip, base + "/" + name + "/" + name + ".jpg", files.get(itemKey(id, part)));
            }
        }
        zipEntry(zip, "manifest.json", manifest.toString().getBytes("UTF-8"));
        zip.close();
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static void zipEntry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        if (data != null) zip.write(data);
        zip.closeEntry();
    }

    /** The stickers or backgrounds of a product in the data file. */
    private static List<JsonObject> items(JsonObject product) {
        List<JsonObject> list = new ArrayList<>();
        JsonArray array = product.getAsJsonArray(product.has("stickers") ? "stickers" : "backgrounds");
        if (array != null) for (JsonElement e : array) list.add(e.getAsJsonObject());
        return list;
    }

    private static String itemKey(int productId, JsonObject item) {
        return item.has("id") ? "product" + productId + "_" + item.get("id").getAsString() + ".png"
                : "product" + productId + "_" + item.get("name").getAsString() + ".jpg";
    }

    private JsonObject image(String key, boolean withKey) {
        JsonObject image = new JsonObject();
        if (withKey) image.addProperty("key", key);
        for (String size : new String[]{"s", "m", "l", "xl"}) image.addProperty(size, url(key));
        return image;
    }

    private String url(String key) {
        return getBaseUrl() + "files/" + key;
    }

    /** The user of a session that has not expired; an expired one is dropped. */
    private User sessionUser(String sessid) {
        Session session = sessid == null ? null : sessions.get(sessid);
        if (session == null) return null;
        if (session.expiresAt <= now()) {
            sessions.remove(sessid);
            return null;
        }
        return users.get(session.uid);
    }

    private User userByPhone(String phone) {
        for (User user : users.values()) if (user.phone.equals(phone)) return user;
        return null;
    }

    private User userByEmail(String email) {
        for (User user : users.values()) if (email.equalsIgnoreCase(user.fields.get("email"))) return user;
        return null;
    }

    private static JsonObject code(int code) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        return reply;
    }

    private static JsonObject code(int code, String key, Object value) {
        JsonObject reply = code(code);
        if (value instanceof Number) reply.addProperty(key, (Number) value);
        else reply.addProperty(key, String.valueOf(value));
        return reply;
    }

    private String token() {
        return new BigInteger(128, random).toString(16);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int color(JsonObject o) {
        return Integer.parseInt(o.get("color").getAsString().substring(1), 16);
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Puts the text parts into params and returns the first file part's bytes. */
    private static byte[] parseMultipart(byte[] body, String type, Map<String, String> params) throws UnsupportedEncodingException {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, "ISO-8859-1");
        String delimiter = "--" + boundary;
        byte[] file = null;
        int start = all.indexOf(delimiter);
        while (start >= 0 && !all.startsWith("--", start + delimiter.length())) {
            int next = all.indexOf("\r\n" + delimiter, start + delimiter.length());
            if (next < 0) break;
            String part = all.substring(start + delimiter.length() + 2, next);
            int split = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4).getBytes("ISO-8859-1");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("filename=")) {
                if (file == null) file = content;
            } else if (name.find()) {
                params.put(name.group(1), new String(content, "UTF-8"));
            }
            start = next + 2;
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A plain PNG of one RGB colour. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                deflater.write(rgb >> 16);
                deflater.write(rgb >> 8);
                deflater.write(rgb);
            }
        }
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        data.writeInt(width);
        data.writeInt(height);
        data.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] name = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        stream.writeInt(data.length);
        stream.write(name);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }

    /**
     * The address at which the server running at "flipsi.api" serves the file of that name (a
     * placeholder of FILES_DIR or an upload); a full address is kept as it is.
     */
    public static String fileUrl(String name) {
        return name.contains("://") ? name : System.getProperty("flipsi.api", "https://api.service.example/") + "files/" + name;
    }

    /** A file of FILES_DIR (or of files/ on the class path), or null. */
    private static byte[] placeholder(String name) throws IOException {
        InputStream in = FlipsServer.class.getResourceAsStream("files/" + name);
        if (in == null && new File(FILES_DIR + name).isFile()) in = new FileInputStream(FILES_DIR + name);
        if (in == null) return null;
        try (InputStream stream = in) {
            return readAll(stream);
        }
    }
}
