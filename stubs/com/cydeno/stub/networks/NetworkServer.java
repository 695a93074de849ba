/*
 * Stands in for the page file:///android_asset/www/index.html and the social-network servers
 * behind it (neither is in the project): a small in-memory set of networks. Each
 * apiCall({"reqId":..,"method":"ns.method","args":{..}}) is answered through FlipsiPlugin's
 * "response" action, as the page's script would call it, from the state below and the request.
 * The starting users, friends, dialogs, albums, posts and videos come from networks.json next to
 * this file. The public methods after "Other users" make the networks' other users act; they
 * raise the live events (INFORM_OK / INFORM_ERROR) for the accounts signed in on the page.
 */
package com.cydeno.stub.networks;

import android.graphics.BitmapFactory;

import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NetworkServer implements SystemWebViewEngine.Page {

    private static final String DATA_FILE = "com/cydeno/stub/networks/networks.json";

    // answer types, as the ordinals of robowebs.socket.MessageType
    private static final int OK = 0;
    private static final int ERROR = 1;
    private static final int INFORM_OK = 2;
    private static final int INFORM_ERROR = 3;
    private static final int PROGRESS = 4;

    // error codes
    private static final int ERROR_GENERIC = 100;
    private static final int ERROR_UNKNOWN_ACCOUNT = 101;
    private static final int ERROR_PROVIDER_AUTH_FAILED = 306;
    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_FORBIDDEN = 403;

    /**
     * All networks, sessions and uploads live only in this one in-memory instance, built from
     * networks.json on first use, so every change made through the API is lost when the process
     * ends, whereas a real network keeps its data on its own servers.
     */
    private static NetworkServer instance;

    private final Map<Integer, Network> networks = new LinkedHashMap<Integer, Network>();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private PluginManager plugins;
    private long sequence;
    private int callbackCount;

    public static synchronized NetworkServer getInstance() {
        if (instance == null) {
            instance = new NetworkServer(loadData());
        }
        return instance;
    }

    /**
     * Builds the networks from data in the shape of networks.json.
     */
    public NetworkServer(JsonObject data) {
        for (JsonElement element : data.getAsJsonArray("networks")) {
            JsonObject source = element.getAsJsonObject();
            Network net = new Network(source.get("netId").getAsInt(), source.get("name").getAsString());
            net.login = source.getAsJsonObject("login");
            networks.put(net.id, net);
            for (JsonElement user : source.getAsJsonArray("users")) {
                JsonObject u = copy(user.getAsJsonObject());
                net.users.put(u.get("id").getAsString(), u);
                net.authStrings.put(u.get("token").getAsString(), u.get("id").getAsString());
            }
            for (JsonElement pair : source.getAsJsonArray("friends")) {
                net.makeFriends(pair.getAsJsonArray().get(0).getAsString(), pair.getAsJsonArray().get(1).getAsString());
            }
            for (JsonElement pair : source.getAsJsonArray("requests")) {
                net.requestsTo(pair.getAsJsonArray().get(1).getAsString()).add(pair.getAsJsonArray().get(0).getAsString());
            }
            for (JsonElement element2 : source.getAsJsonArray("dialogs")) {
                JsonObject d = element2.getAsJsonObject();
                Dialog dialog = net.newDialog(d.get("group").getAsInt() == 1, strings(d.get("users")));
                if (dialog.group) {
                    dialog.title = d.get("title").getAsString();
                    dialog.adminId = d.get("adminId").getAsString();
                }
                JsonArray messages = d.getAsJsonArray("messages");
                int unread = d.has("unread") ? d.get("unread").getAsInt() : 0;
                for (int i = 0; i < messages.size(); i++) {
                    JsonObject m = messages.get(i).getAsJsonObject();
                    JsonObject message = addMessage(net, dialog, m.get("userId").getAsString(), m.get("body").getAsString(), m.get("date").getAsLong());
                    if (m.has("attachments")) {
                        message.add("attachments", copy(m.get("attachments")));
                    }
                    if (i < messages.size() - unread) {
                        for (String member : dialog.members) {
                            dialog.readUpTo.put(member, message.get("seq").getAsLong());
                        }
                    }
                }
            }
            for (JsonElement element2 : source.getAsJsonArray("albums")) {
                JsonObject a = element2.getAsJsonObject();
                JsonObject album = net.newAlbum(a.get("owner").getAsString(), a.get("title").getAsString(), a.get("created").getAsLong());
                for (JsonElement p : a.getAsJsonArray("photos")) {
                    JsonObject photo = p.getAsJsonObject();
                    net.newPhoto(album, photo.get("width").getAsInt(), photo.get("height").getAsInt(), photo.get("date").getAsLong())
                            .addProperty("description", photo.get("description").getAsString());
                }
            }
            for (JsonElement element2 : source.getAsJsonArray("posts")) {
                JsonObject p = element2.getAsJsonObject();
                JsonObject post = net.newObject("post", net.posts);
                post.addProperty("owner", p.get("owner").getAsString());
                post.addProperty("author", p.get("author").getAsString());
                post.addProperty("body", p.get("body").getAsString());
                post.addProperty("date", p.get("date").getAsLong());
                if (p.has("attachments")) {
                    post.add("attachments", copy(p.get("attachments")));
                }
                for (JsonElement c : p.getAsJsonArray("comments")) {
                    JsonObject comment = c.getAsJsonObject();
                    net.newComment(post.get("id").getAsString(), comment.get("author").getAsString(), comment.get("body").getAsString(), comment.get("date").getAsLong());
                }
            }
            for (JsonElement element2 : source.getAsJsonArray("videos")) {
                JsonObject v = element2.getAsJsonObject();
                JsonObject video = net.newObject("video", net.videos);
                for (Map.Entry<String, JsonElement> field : v.entrySet()) {
                    video.add(field.getKey(), field.getValue());
                }
            }
        }
    }

    /**
     * networks.json is read from the class path when it is there, else from the stubs folder of
     * the working directory.
     */
    private static JsonObject loadData() {
        InputStream in = NetworkServer.class.getClassLoader().getResourceAsStream(DATA_FILE);
        try {
            if (in == null) {
                in = new FileInputStream(new File("stubs", DATA_FILE));
            }
            try {
                return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    /* PAGE */

    @Override
    public synchronized void attach(PluginManager pluginManager) {
        plugins = pluginManager;
    }

    @Override
    public synchronized void detach(PluginManager pluginManager) {
        if (plugins == pluginManager) {
            plugins = null;
        }
    }

    /**
     * Runs apiCall(json); any other script is ignored, as the page defines no other function.
     */
    @Override
    public synchronized void evaluate(String script) {
        if (!script.startsWith("apiCall(")) {
            return;
        }
        JsonObject call = new JsonParser().parse(script.substring("apiCall(".length(), script.lastIndexOf(')'))).getAsJsonObject();
        int reqId = call.get("reqId").getAsInt();
        String method = call.get("method").getAsString();
        JsonObject args = call.has("args") ? call.getAsJsonObject("args") : new JsonObject();
        try {
            JsonElement response = answer(reqId, method, args);
            if (response != null) {
                JsonObject message = new JsonObject();
                message.addProperty("type", OK);
                message.addProperty("reqId", reqId);
                message.add("response", response);
                send(message);
            }
        } catch (ApiException e) {
            sendError(reqId, e.code, e.getMessage());
        } catch (RuntimeException e) {
            sendError(reqId, ERROR_GENERIC, method + ": " + e);
        }
    }

    /**
     * Only readFile is called by the page, for photos.upload; its callback id names the upload.
     */
    @Override
    public synchronized void onPluginResult(String callbackId, PluginResult result) {
        Upload upload = uploads.get(callbackId);
        if (upload == null) {
            return;
        }
        uploads.remove(callbackId);
        if (upload.failed) {
            return;
        }
        if (result.getStatus() != PluginResult.Status.OK.ordinal()) {
            upload.failed = true;
            sendError(upload.reqId, result.getMessage() instanceof Integer ? (Integer) result.getMessage() : ERROR_GENERIC, "readFile failed");
            return;
        }
        byte[] data = (byte[]) result.getMessage();
        // Only the bounds are decoded, to get the width and height; the file's bytes are then
        // dropped and never kept as the photo's image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        upload.photos[upload.index(callbackId)] = upload.net.newPhoto(upload.album, options.outWidth, options.outHeight, now());
        upload.ready++;
        JsonObject progress = new JsonObject();
        progress.addProperty("type", PROGRESS);
        progress.addProperty("reqId", upload.reqId);
        progress.addProperty("ready", upload.ready);
        progress.addProperty("total", upload.photos.length);
        send(progress);
        if (upload.ready == upload.photos.length) {
            JsonArray response = new JsonArray();
            for (JsonObject photo : upload.photos) {
                response.add(upload.net.photoJson(photo, upload.session.userId));
            }
            JsonObject message = new JsonObject();
            message.addProperty("type", OK);
            message.addProperty("reqId", upload.reqId);
            message.add("response", response);
            send(message);
        }
    }

    /**
     * Returns the "response" of an OK answer, or null when the answer comes later.
     */
    private JsonElement answer(int reqId, String method, JsonObject args) throws ApiException {
        if (method.equals("account.add")) {
            return accountAdd(args);
        } else if (method.equals("account.auth")) {
            return accountAuth(args);
        }
        Session session = sessions.get(str(args, "accId"));
        if (session == null) {
            throw new ApiException(ERROR_UNKNOWN_ACCOUNT, "Unknown account " + str(args, "accId"));
        }
        if (method.equals("account.remove")) {
            sessions.remove(session.accId);
            if (session.userId != null) {
                updatePresence(session.net, session.userId);
            }
            return new JsonPrimitive(1);
        }
        if (session.userId == null) {
            throw new ApiException(ERROR_PROVIDER_AUTH_FAILED, "Account is not authorized");
        }
        Network net = session.net;
        String me = session.userId;
        if (method.equals("account.setOnline")) {
            session.active = true;
            session.online = args.get("online").getAsInt() != 0;
            updatePresence(net, me);
            return new JsonPrimitive(1);
        } else if (method.equals("account.getIdentity")) {
            return new JsonPrimitive(me);
        } else if (method.equals("users.get")) {
            JsonArray users = new JsonArray();
            for (String id : strings(args.get("userIds"))) {
                if (net.users.containsKey(id)) {
                    users.add(net.userJson(id, me, false));
                }
            }
            return single("users", users);
        } else if (method.equals("users.getDetailed")) {
            return net.userJson(net.user(str(args, "userId")).get("id").getAsString(), me, true);
        } else if (method.equals("users.watchOnlinePhones")) {
            JsonArray users = new JsonArray();
            for (String phone : strings(args.get("phones"))) {
                String digits = phone.replaceAll("[^0-9]", "");
                for (String id : net.users.keySet()) {
                    JsonObject contact = net.userJson(id, me, false);
                    if (contact.has("phone") && !digits.isEmpty() && contact.get("phone").getAsString().replaceAll("[^0-9]", "").equals(digits)) {
                        session.watched.add(id);
                        // a contact, not a friend request: no friendStatus
                        contact.remove("friendStatus");
                        users.add(contact);
                    }
                }
            }
            JsonObject result = single("users", users);
            result.addProperty("count", users.size());
            return result;
        } else if (method.equals("friends.get")) {
            String userId = net.user(str(args, "userId")).get("id").getAsString();
            JsonArray users = new JsonArray();
            for (String id : net.friendsOf(userId)) {
                users.add(net.userJson(id, me, false));
            }
            JsonObject result = single("users", users);
            result.addProperty("count", users.size());
            return result;
        } else if (method.equals("friends.getRequests")) {
            JsonArray users = new JsonArray();
            for (String id : net.requestsTo(me)) {
                users.add(net.userJson(id, me, false));
            }
            JsonObject result = single("users", users);
            result.addProperty("count", users.size());
            return result;
        } else if (method.equals("friends.add")) {
            return new JsonPrimitive(addFriend(net, me, net.user(str(args, "userId")).get("id").getAsString()));
        } else if (method.equals("friends.remove")) {
            return new JsonPrimitive(removeFriend(net, me, net.user(str(args, "userId")).get("id").getAsString()));
        } else if (method.equals("messages.getDialogs")) {
            return getDialogs(net, me, args);
        } else if (method.equals("messages.getHistory")) {
            return getHistory(net, me, args);
        } else if (method.equals("messages.send")) {
            return sendMessage(net, me, args);
        } else if (method.equals("messages.markAsRead")) {
            markRead(net, net.dialogOf(str(args, "dialogId"), me), me);
            return new JsonPrimitive(1);
        } else if (method.equals("messages.remove")) {
            int removed = 0;
            // Removing deletes the message from the dialog's shared map, so it disappears for
            // every member, whereas VK's messages.delete by default removes it only for the
            // caller.
            for (String id : strings(args.get("messageIds"))) {
                for (Dialog dialog : net.dialogs.values()) {
                    if (dialog.members.contains(me) && dialog.messages.remove(id) != null) {
                        removed++;
                    }
                }
            }
            return new JsonPrimitive(removed > 0 ? 1 : 0);
        } else if (method.equals("messages.removeDialog")) {
            Dialog dialog = net.dialogOf(str(args, "dialogId"), me);
            dialog.clearedUpTo.put(me, sequence);
            return new JsonPrimitive(1);
        } else if (method.equals("messages.createChat")) {
            List<String> members = new ArrayList<String>();
            members.add(me);
            for (String id : strings(args.get("userIds"))) {
                if (!members.contains(net.user(id).get("id").getAsString())) {
                    members.add(id);
                }
            }
            Dialog dialog = net.newDialog(true, members);
            dialog.title = args.has("title") ? str(args, "title") : "";
            dialog.adminId = me;
            JsonObject result = single("dialogId", new JsonPrimitive(dialog.id));
            String messageId = "0";
            if (args.has("message")) {
                messageId = postMessage(net, dialog, me, str(args, "message"), null, null).get("id").getAsString();
            }
            result.addProperty("messageId", messageId);
            return result;
        } else if (method.equals("messages.removeChatUser")) {
            Dialog dialog = net.dialogOf(str(args, "dialogId"), me);
            String userId = args.has("userId") ? str(args, "userId") : me;
            if (!dialog.group || (!userId.equals(me) && !me.equals(dialog.adminId)) || !dialog.members.contains(userId)) {
                throw new ApiException(ERROR_FORBIDDEN, "Cannot remove " + userId + " from " + dialog.id);
            }
            dialog.members.remove(userId);
            return new JsonPrimitive(1);
        } else if (method.equals("photos.getAlbums")) {
            String owner = net.user(str(args, "userId")).get("id").getAsString();
            List<JsonObject> albums = new ArrayList<JsonObject>();
            for (JsonObject album : net.albums.values()) {
                if (album.get("owner").getAsString().equals(owner)) {
                    albums.add(album);
                }
            }
            JsonArray page = new JsonArray();
            for (JsonObject album : page(albums, args)) {
                page.add(net.albumJson(album, me));
            }
            JsonObject result = single("albums", page);
            result.addProperty("count", albums.size());
            return result;
        } else if (method.equals("photos.get")) {
            JsonArray photos = new JsonArray();
            if (args.has("albumId")) {
                net.object(net.albums, str(args, "albumId"));
                for (JsonObject photo : net.photos.values()) {
                    if (photo.get("album").getAsString().equals(str(args, "albumId"))) {
                        photos.add(net.photoJson(photo, me));
                    }
                }
            } else {
                for (String ids : strings(args.get("objectIds"))) {
                    for (String id : ids.split(",")) {
                        photos.add(net.photoJson(net.object(net.photos, id), me));
                    }
                }
            }
            JsonObject result = single("photos", photos);
            result.addProperty("count", photos.size());
            return result;
        } else if (method.equals("photos.upload")) {
            upload(reqId, session, args);
            return null;
        } else if (method.equals("newsfeed.get")) {
            return newsFeed(net, me, args);
        } else if (method.equals("wall.get")) {
            String objectId = str(args, "objectId");
            List<JsonObject> posts = new ArrayList<JsonObject>();
            if (net.posts.containsKey(objectId)) {
                posts.add(net.posts.get(objectId));
            } else {
                String owner = net.user(objectId).get("id").getAsString();
                for (JsonObject post : net.posts.values()) {
                    if (post.get("owner").getAsString().equals(owner)) {
                        posts.add(post);
                    }
                }
            }
            return net.postsJson(newestFirst(posts), me, "posts");
        } else if (method.equals("comments.get")) {
            String objectId = str(args, "objectId");
            List<JsonObject> comments = net.commentsOf(objectId);
            JsonArray page = new JsonArray();
            Set<String> authors = new HashSet<String>();
            JsonObject paging = new JsonObject();
            paging.add("offset", args.get("offset"));
            paging.addProperty("count", args.has("count") ? args.get("count").getAsInt() : comments.size());
            for (JsonObject comment : page(comments, paging)) {
                page.add(net.likeable(comment, me));
                authors.add(comment.get("author").getAsString());
            }
            JsonObject result = single("comments", page);
            result.add("users", net.usersJson(authors, me));
            result.addProperty("count", comments.size());
            return result;
        } else if (method.equals("comments.send")) {
            String objectId = str(args, "objectId");
            net.likeableObject(objectId);
            JsonObject comment = net.newComment(objectId, me, str(args, "message"), now());
            return single("commentId", new JsonPrimitive(comment.get("id").getAsString()));
        } else if (method.equals("likes.add") || method.equals("likes.remove")) {
            String objectId = str(args, "objectId");
            net.likeableObject(objectId);
            Set<String> likers = net.likersOf(objectId);
            if (method.equals("likes.add")) {
                likers.add(me);
            } else {
                likers.remove(me);
            }
            return new JsonPrimitive(likers.size());
        } else if (method.equals("video.get")) {
            JsonArray videos = new JsonArray();
            videos.add(net.likeable(net.object(net.videos, str(args, "objectId")), me));
            JsonObject result = single("videos", videos);
            result.addProperty("count", videos.size());
            return result;
        }
        throw new ApiException(ERROR_GENERIC, "Unknown method " + method);
    }

    /* ACCOUNTS */

    /**
     * A new login (newAuth) is answered with the network's oauth2 page, or the login of its data
     * (Yahoo's page that shows the user a code); a known authString signs the account in at once,
     * an unknown one leaves it signed out, so that later calls fail with 306.
     */
    private JsonElement accountAdd(JsonObject args) throws ApiException {
        Network net = networks.get(args.get("netId").getAsInt());
        if (net == null) {
            throw new ApiException(ERROR_GENERIC, "Unknown network " + args.get("netId"));
        }
        Session session = new Session(str(args, "accId"), net);
        sessions.put(session.accId, session);
        if (args.has("authString")) {
            session.userId = net.authStrings.get(str(args, "authString"));
        }
        if (net.login != null) {
            return copy(net.login);
        }
        JsonObject result = new JsonObject();
        result.addProperty("scheme", "oauth2-token");
        result.addProperty("url", "https://" + net.name + ".networks.stub/oauth/authorize?accId=" + session.accId);
        return result;
    }

    /**
     * The token, session id or code must be the token of one of the network's users (and of the
     * given userId, if any), or on Flipsi (network 0) a session of the Flipsi server; else the
     * login fails with 306.
     */
    private JsonElement accountAuth(JsonObject args) throws ApiException {
        Session session = sessions.get(str(args, "accId"));
        if (session == null) {
            throw new ApiException(ERROR_UNKNOWN_ACCOUNT, "Unknown account " + str(args, "accId"));
        }
        // The token, session id or code is compared with the user's stored token, so a code is
        // accepted only when it equals that token; a real oauth2 provider instead exchanges a
        // one-time code for a freshly issued token.
        String secret = args.has("token") ? str(args, "token") : args.has("sessid") ? str(args, "sessid") : str(args, "code");
        String userId = null;
        for (JsonObject user : session.net.users.values()) {
            if (user.get("token").getAsString().equals(secret) && (!args.has("userId") || user.get("id").getAsString().equals(str(args, "userId")))) {
                userId = user.get("id").getAsString();
            }
        }
        if (userId == null && session.net.id == 0 && args.has("sessid")) {
            userId = flipsiUser(session.net, str(args, "sessid"));
        }
        if (userId == null) {
            session.userId = null;
            throw new ApiException(ERROR_PROVIDER_AUTH_FAILED, "Login failed");
        }
        session.userId = userId;
        String authString = UUID.randomUUID().toString();
        session.net.authStrings.put(authString, userId);
        JsonObject result = new JsonObject();
        result.addProperty("authString", authString);
        return result;
    }

    /**
     * The Flipsi chat network and the Flipsi API are one service: a still valid session of the
     * Flipsi server stand-in signs in its user (same uid); a user new to the network joins it.
     * Null for any other session.
     */
    private String flipsiUser(Network net, String sessid) {
        JsonObject profile = FlipsServer.sessionProfile(sessid);
        if (profile == null) {
            return null;
        }
        String id = profile.get("uid").getAsString();
        JsonObject user = net.users.get(id);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("token", UUID.randomUUID().toString());
            user.addProperty("online", 0);
            user.addProperty("lastSeen", now());
            user.addProperty("status", "");
            net.users.put(id, user);
        }
        return id;
    }

    /* MESSAGES */

    private JsonElement getDialogs(Network net, String me, JsonObject args) {
        List<Dialog> dialogs = new ArrayList<Dialog>();
        Set<String> users = new HashSet<String>();
        for (Dialog dialog : net.dialogs.values()) {
            if (dialog.members.contains(me) && dialog.last(me) != null) {
                dialogs.add(dialog);
            }
        }
        Collections.sort(dialogs, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog a, Dialog b) {
                return Long.valueOf(b.messages.get(b.last(null)).get("seq").getAsLong()).compareTo(a.messages.get(a.last(null)).get("seq").getAsLong());
            }
        });
        JsonArray page = new JsonArray();
        for (Dialog dialog : page(dialogs, args)) {
            page.add(dialogJson(dialog, me));
            users.addAll(dialog.members);
        }
        JsonObject result = single("dialogs", page);
        result.add("users", net.usersJson(users, me));
        result.addProperty("count", dialogs.size());
        return result;
    }

    /**
     * By dialogId, or by userId for the one-to-one dialog with that user (dialogId "0" when there
     * is none yet). Newest messages first.
     */
    private JsonElement getHistory(Network net, String me, JsonObject args) throws ApiException {
        Dialog dialog = args.has("dialogId") ? net.dialogOf(str(args, "dialogId"), me) : net.personalDialog(me, net.user(str(args, "userId")).get("id").getAsString(), false);
        List<JsonObject> messages = new ArrayList<JsonObject>();
        if (dialog != null) {
            for (JsonObject message : dialog.messages.values()) {
                if (message.get("seq").getAsLong() > dialog.cleared(me)) {
                    messages.add(0, message);
                }
            }
        }
        JsonArray page = new JsonArray();
        for (JsonObject message : page(messages, args)) {
            page.add(messageJson(dialog, message, me));
        }
        JsonObject result = single("messages", page);
        result.addProperty("count", messages.size());
        result.addProperty("dialogId", dialog != null ? dialog.id : "0");
        return result;
    }

    private JsonElement sendMessage(Network net, String me, JsonObject args) throws ApiException {
        Dialog dialog = args.has("dialogId") ? net.dialogOf(str(args, "dialogId"), me) : net.personalDialog(me, net.user(str(args, "userId")).get("id").getAsString(), true);
        JsonArray attachments = new JsonArray();
        if (args.has("attachments")) {
            for (String id : strings(args.get("attachments"))) {
                if (net.photos.containsKey(id)) {
                    attachments.add(typed(4, net.photoJson(net.photos.get(id), me)));
                } else if (net.posts.containsKey(id)) {
                    attachments.add(typed(1, net.likeable(net.posts.get(id), me)));
                } else if (net.videos.containsKey(id)) {
                    attachments.add(typed(6, net.likeable(net.videos.get(id), me)));
                } else {
                    throw new ApiException(ERROR_NOT_FOUND, "No attachment " + id);
                }
            }
        }
        if (args.has("stickerId")) {
            String stickerId = str(args, "stickerId");
            JsonObject sticker = new JsonObject();
            sticker.addProperty("id", stickerId);
            sticker.addProperty("productId", stickerId.contains("_") ? stickerId.substring(0, stickerId.lastIndexOf('_')) : stickerId);
            sticker.addProperty("image.m", FlipsServer.fileUrl("product" + stickerId + ".png"));
            attachments.add(typed(net.id == 0 ? 15 : 14, sticker));
        }
        if (args.has("fwds")) {
            for (String id : strings(args.get("fwds"))) {
                JsonObject original = null;
                for (Dialog other : net.dialogs.values()) {
                    if (other.members.contains(me) && other.messages.containsKey(id)) {
                        original = other.messages.get(id);
                    }
                }
                if (original == null) {
                    throw new ApiException(ERROR_NOT_FOUND, "No message " + id);
                }
                JsonObject fwd = new JsonObject();
                fwd.addProperty("userId", original.get("userId").getAsString());
                fwd.addProperty("date", original.get("date").getAsLong());
                fwd.addProperty("body", original.get("body").getAsString());
                if (original.has("attachments")) {
                    fwd.add("attachments", copy(original.get("attachments")));
                }
                attachments.add(typed(9, fwd));
            }
        }
        String body = args.has("message") ? str(args, "message") : "";
        if (body.startsWith("///imgRes ")) {
            // a picture sent by its address (ChatFragment's image search pick) arrives as a photo at that address
            JsonObject photo = net.photoJson(net.newPhoto(net.uploadAlbum(me), 0, 0, now()), me);
            for (String size : new String[]{"image.s", "image.m", "image.l"}) {
                photo.addProperty(size, body.substring("///imgRes ".length()));
            }
            attachments.add(typed(4, photo));
            body = "";
        }
        if (body.isEmpty() && attachments.size() == 0 && !args.has("geo")) {
            throw new ApiException(ERROR_GENERIC, "Empty message");
        }
        JsonObject message = postMessage(net, dialog, me, body, attachments, args.has("geo") ? str(args, "geo") : null);
        JsonObject result = new JsonObject();
        result.addProperty("dialogId", dialog.id);
        result.addProperty("messageId", message.get("id").getAsString());
        return result;
    }

    private static JsonObject typed(int type, JsonObject attachment) {
        attachment.addProperty("type", type);
        return attachment;
    }

    /**
     * Stores the message as read by its author and raises 300 and 303 for the other members.
     */
    private JsonObject postMessage(Network net, Dialog dialog, String from, String body, JsonArray attachments, String geo) {
        JsonObject message = addMessage(net, dialog, from, body, now());
        if (attachments != null && attachments.size() > 0) {
            message.add("attachments", attachments);
        }
        if (geo != null) {
            message.addProperty("geo", geo);
        }
        for (String member : dialog.members) {
            if (member.equals(from)) {
                continue;
            }
            JsonObject event = messageJson(dialog, message, member);
            event.addProperty("type", 300);
            event.addProperty("dialogId", dialog.id);
            event.addProperty("group", dialog.group ? 1 : 0);
            int attachCount = 0;
            int fwdCount = 0;
            if (attachments != null) {
                for (JsonElement attachment : attachments) {
                    if (attachment.getAsJsonObject().get("type").getAsInt() == 9) {
                        fwdCount++;
                    } else {
                        attachCount++;
                    }
                }
            }
            event.addProperty("attachCount", attachCount);
            event.addProperty("fwdCount", fwdCount);
            inform(net, member, event);
            inform(net, member, unreadEvent(dialog, member));
        }
        return message;
    }

    private JsonObject addMessage(Network net, Dialog dialog, String from, String body, long date) {
        JsonObject message = new JsonObject();
        message.addProperty("id", net.nextId("msg"));
        message.addProperty("seq", ++sequence);
        message.addProperty("userId", from);
        message.addProperty("body", body);
        message.addProperty("date", date);
        dialog.messages.put(message.get("id").getAsString(), message);
        dialog.readUpTo.put(from, sequence);
        return message;
    }

    /**
     * Marks the dialog read by reader; the other members are told with 304 (self 0), the reader's
     * other accounts with 304 (self 1).
     */
    private void markRead(Network net, Dialog dialog, String reader) {
        dialog.readUpTo.put(reader, sequence);
        for (String member : dialog.members) {
            JsonObject event = new JsonObject();
            event.addProperty("type", 304);
            event.addProperty("id", dialog.id);
            event.addProperty("self", member.equals(reader) ? 1 : 0);
            inform(net, member, event);
        }
    }

    private JsonObject unreadEvent(Dialog dialog, String member) {
        JsonObject event = new JsonObject();
        event.addProperty("type", 303);
        event.addProperty("id", dialog.id);
        event.addProperty("count", dialog.unread(member));
        return event;
    }

    private JsonObject dialogJson(Dialog dialog, String me) {
        JsonObject json = new JsonObject();
        json.addProperty("id", dialog.id);
        json.addProperty("group", dialog.group ? 1 : 0);
        json.addProperty("unread", dialog.unread(me));
        JsonArray users = new JsonArray();
        for (String member : dialog.members) {
            users.add(new JsonPrimitive(member));
        }
        json.add("users", users);
        if (dialog.group) {
            json.addProperty("title", dialog.title);
            json.addProperty("adminId", dialog.adminId);
        }
        json.add("lastMessage", messageJson(dialog, dialog.messages.get(dialog.last(me)), me));
        return json;
    }

    /**
     * A message as member sees it: "out" when member wrote it; "unread" when member has not read
     * it yet or, for member's own message, when another member has not.
     */
    private JsonObject messageJson(Dialog dialog, JsonObject message, String member) {
        JsonObject json = copy(message);
        fileUrls(json.get("attachments"));
        long seq = json.remove("seq").getAsLong();
        boolean out = message.get("userId").getAsString().equals(member);
        boolean unread = false;
        for (String other : dialog.members) {
            if (out != other.equals(member) && dialog.read(other) < seq) {
                unread = true;
            }
        }
        json.addProperty("out", out ? 1 : 0);
        json.addProperty("unread", unread ? 1 : 0);
        return json;
    }

    /* PHOTOS */

    /**
     * Reads every file through FlipsiPlugin's readFile, as the page does; onPluginResult answers
     * with PROGRESS after each file and OK with the new photos at the end.
     */
    private void upload(int reqId, Session session, JsonObject args) throws ApiException {
        Network net = session.net;
        JsonObject album;
        if (args.has("albumId")) {
            album = net.object(net.albums, str(args, "albumId"));
            if (!album.get("owner").getAsString().equals(session.userId)) {
                throw new ApiException(ERROR_FORBIDDEN, "Not your album");
            }
        } else {
            album = net.uploadAlbum(session.userId);
        }
        List<String> files = strings(args.get("files"));
        Upload upload = new Upload(reqId, session, album, files.size());
        if (files.isEmpty()) {
            throw new ApiException(ERROR_GENERIC, "No files");
        }
        for (int i = 0; i < files.size(); i++) {
            String callbackId = "FlipsiPlugin" + (++callbackCount);
            upload.callbackIds.add(callbackId);
            uploads.put(callbackId, upload);
            exec("readFile", callbackId, files.get(i));
        }
    }

    /* SOCIAL */

    /**
     * Posts of the reader and the reader's friends, newest first; pagingNext is the offset of the
     * next page, and a token this server did not hand out reads from the newest.
     */
    private JsonElement newsFeed(Network net, String me, JsonObject args) {
        Set<String> sources = new HashSet<String>(net.friendsOf(me));
        sources.add(me);
        List<JsonObject> posts = new ArrayList<JsonObject>();
        for (JsonObject post : net.posts.values()) {
            if (sources.contains(post.get("owner").getAsString())) {
                posts.add(post);
            }
        }
        newestFirst(posts);
        String token = str(args, "pagingNext");
        // pagingNext is a plain decimal offset into the list as sorted at this call, so posts
        // added between calls move the items of later pages; VK's newsfeed next_from is an opaque
        // cursor.
        int offset = token != null && token.matches("\\d+") ? Integer.parseInt(token) : 0;
        int count = args.get("count").getAsInt();
        List<JsonObject> page = posts.subList(Math.min(offset, posts.size()), Math.min(offset + count, posts.size()));
        JsonObject result = net.postsJson(page, me, "news");
        JsonArray news = new JsonArray();
        for (JsonElement post : result.getAsJsonArray("news")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", "news_" + post.getAsJsonObject().get("id").getAsString());
            item.addProperty("type", 1);
            item.add("date", post.getAsJsonObject().get("date"));
            item.add("post", post);
            news.add(item);
        }
        result.add("news", news);
        if (offset + count < posts.size()) {
            result.addProperty("pagingNext", String.valueOf(offset + count));
        }
        return result;
    }

    /**
     * VK's answers: 1 request sent, 2 an incoming request accepted, 4 request already sent.
     */
    private int addFriend(Network net, String me, String userId) throws ApiException {
        if (userId.equals(me) || net.friendsOf(me).contains(userId)) {
            throw new ApiException(ERROR_FORBIDDEN, "Cannot add " + userId);
        }
        if (net.requestsTo(me).remove(userId)) {
            net.makeFriends(me, userId);
            inform(net, userId, idEvent(410, me));
            return 2;
        }
        if (!net.requestsTo(userId).add(me)) {
            return 4;
        }
        inform(net, userId, idEvent(400, me));
        inform(net, me, idEvent(401, userId));
        return 1;
    }

    /**
     * VK's answers: 1 friend removed, 2 own request cancelled, 3 incoming request declined.
     */
    private int removeFriend(Network net, String me, String userId) throws ApiException {
        if (net.friendsOf(me).remove(userId)) {
            net.friendsOf(userId).remove(me);
            return 1;
        } else if (net.requestsTo(userId).remove(me)) {
            return 2;
        } else if (net.requestsTo(me).remove(userId)) {
            inform(net, userId, idEvent(411, me));
            return 3;
        }
        throw new ApiException(ERROR_NOT_FOUND, userId + " is not a friend");
    }

    /* OTHER USERS */

    /**
     * userId writes text to toUserId in their one-to-one dialog; returns the message id.
     */
    public synchronized String deliverFrom(int netId, String userId, String toUserId, String text) {
        Network net = network(netId);
        return postMessage(net, net.personalDialog(net.userId(userId), net.userId(toUserId), true), userId, text, null, null).get("id").getAsString();
    }

    public synchronized void typing(int netId, String userId, String dialogId) {
        Network net = network(netId);
        Dialog dialog = memberDialog(net, userId, dialogId);
        JsonObject event = new JsonObject();
        event.addProperty("type", 302);
        event.addProperty("id", userId);
        event.addProperty("dialogId", dialog.id);
        for (String member : dialog.members) {
            if (!member.equals(userId)) {
                inform(net, member, event);
            }
        }
    }

    public synchronized void readBy(int netId, String userId, String dialogId) {
        Network net = network(netId);
        markRead(net, memberDialog(net, userId, dialogId), userId);
    }

    /**
     * Presence of a user who uses the network elsewhere; the accounts signed in on the page keep
     * their own presence from account.setOnline.
     */
    public synchronized void setPresence(int netId, String userId, boolean online) {
        Network net = network(netId);
        net.users.get(net.userId(userId)).addProperty("online", online ? 1 : 0);
        updatePresence(net, userId);
    }

    public synchronized void requestFriend(int netId, String userId, String toUserId) {
        Network net = network(netId);
        try {
            addFriend(net, net.userId(userId), net.userId(toUserId));
        } catch (ApiException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * The network withdraws the user's logins: every account of that user is signed out and told
     * with INFORM_ERROR 306; later calls of those accounts fail with 306.
     */
    public synchronized void revokeLogin(int netId, String userId) {
        Network net = network(netId);
        net.authStrings.values().removeAll(Collections.singleton(userId));
        for (Session session : sessions.values()) {
            if (session.net == net && userId.equals(session.userId)) {
                session.userId = null;
                JsonObject message = new JsonObject();
                message.addProperty("type", INFORM_ERROR);
                message.addProperty("accId", session.accId);
                JsonObject error = new JsonObject();
                error.addProperty("code", ERROR_PROVIDER_AUTH_FAILED);
                message.add("error", error);
                send(message);
            }
        }
        updatePresence(net, userId);
    }

    private Network network(int netId) {
        Network net = networks.get(netId);
        if (net == null) {
            throw new IllegalArgumentException("Unknown network " + netId);
        }
        return net;
    }

    private static Dialog memberDialog(Network net, String userId, String dialogId) {
        try {
            return net.dialogOf(dialogId, userId);
        } catch (ApiException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /* EVENTS */

    private static JsonObject idEvent(int type, String id) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("id", id);
        return event;
    }

    /**
     * A user counts as online when the data marks so, or while an account of the user set online
     * is signed in; a change is told (200/201) to the accounts of friends and of watchers.
     */
    private void updatePresence(Network net, String userId) {
        boolean online = net.users.get(userId).get("online").getAsInt() == 1;
        for (Session session : sessions.values()) {
            online |= session.net == net && userId.equals(session.userId) && session.active && session.online;
        }
        Boolean before = net.presence.put(userId, online);
        if (before != null && before == online) {
            return;
        }
        if (!online) {
            net.users.get(userId).addProperty("lastSeen", now());
        }
        for (Session session : sessions.values()) {
            if (session.net == net && session.active && session.userId != null && !session.userId.equals(userId)
                    && (net.friendsOf(session.userId).contains(userId) || session.watched.contains(userId))) {
                informSession(session, idEvent(online ? 200 : 201, userId));
            }
        }
    }

    private void inform(Network net, String userId, JsonObject event) {
        for (Session session : sessions.values()) {
            if (session.net == net && userId.equals(session.userId) && session.active) {
                informSession(session, event);
            }
        }
    }

    private void informSession(Session session, JsonObject event) {
        JsonObject message = new JsonObject();
        message.addProperty("type", INFORM_OK);
        message.addProperty("accId", session.accId);
        JsonArray inform = new JsonArray();
        inform.add(copy(event));
        message.add("inform", inform);
        send(message);
    }

    /* PAGE TO NATIVE */

    private void sendError(int reqId, int code, String description) {
        JsonObject message = new JsonObject();
        message.addProperty("type", ERROR);
        message.addProperty("reqId", reqId);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        message.add("error", error);
        message.addProperty("errorDescription", description);
        send(message);
    }

    /**
     * cordova.exec(.., "FlipsiPlugin", "response", [json]). Nothing is sent while no page is
     * loaded.
     */
    private void send(JsonObject message) {
        exec("response", "FlipsiPlugin" + (++callbackCount), message.toString());
    }

    private void exec(String action, String callbackId, String argument) {
        if (plugins != null) {
            plugins.exec("FlipsiPlugin", action, callbackId, new JSONArray().put(argument).toString());
        }
    }

    /* HELPERS */

    private long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String str(JsonObject args, String key) {
        return args.has(key) && !args.get(key).isJsonNull() ? args.get(key).getAsString() : null;
    }

    /**
     * A list argument is sent either as a JSON array or as a string holding one.
     */
    private static List<String> strings(JsonElement element) {
        List<String> list = new ArrayList<String>();
        if (element == null || element.isJsonNull()) {
            return list;
        }
        JsonElement array = element.isJsonPrimitive() ? new JsonParser().parse(element.getAsString()) : element;
        for (JsonElement item : array.getAsJsonArray()) {
            list.add(item.getAsString());
        }
        return list;
    }

    /**
     * A deep copy (this Gson has no public deepCopy).
     */
    private static <E extends JsonElement> E copy(E element) {
        @SuppressWarnings("unchecked")
        E copy = (E) new JsonParser().parse(element.toString());
        return copy;
    }

    /**
     * Attachments in networks.json name the file the server stand-in serves ("url", "image"); the
     * answer gives its address. Forwarded messages and wall posts carry attachments of their own.
     */
    private static void fileUrls(JsonElement attachments) {
        if (attachments == null) {
            return;
        }
        for (JsonElement element : attachments.getAsJsonArray()) {
            JsonObject attachment = element.getAsJsonObject();
            for (String key : new String[]{"url", "image"}) {
                if (attachment.has(key)) {
                    attachment.addProperty(key, FlipsServer.fileUrl(attachment.get(key).getAsString()));
                }
            }
            fileUrls(attachment.get("attachments"));
        }
    }

    private static List<JsonObject> newestFirst(List<JsonObject> items) {
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.valueOf(b.get("date").getAsLong()).compareTo(a.get("date").getAsLong());
            }
        });
        return items;
    }

    private static JsonObject single(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    /**
     * The items from args "offset", at most args "count".
     */
    private static <E> List<E> page(List<E> items, JsonObject args) {
        int offset = args.has("offset") ? args.get("offset").getAsInt() : 0;
        int count = args.has("count") ? args.get("count").getAsInt() : items.size();
        return items.subList(Math.min(offset, items.size()), Math.min(offset + count, items.size()));
    }

    private static final class ApiException extends Exception {
        final int code;

        ApiException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One account signed in on the page (accId), on one network. */
    private static final class Session {
        final String accId;
        final Network net;
        final Set<String> watched = new HashSet<String>();
        String userId;
        boolean active;
        boolean online;

        Session(String accId, Network net) {
            this.accId = accId;
            this.net = net;
        }
    }

    private static final class Upload {
        final int reqId;
        final Session session;
        final Network net;
        final JsonObject album;
        final JsonObject[] photos;
        final List<String> callbackIds = new ArrayList<String>();
        int ready;
        boolean failed;

        Upload(int reqId, Session session, JsonObject album, int count) {
            this.reqId = reqId;
            this.session = session;
            this.net = session.net;
            this.album = album;
            this.photos = new JsonObject[count];
        }

        int index(String callbackId) {
            return callbackIds.indexOf(callbackId);
        }
    }

    private static final class Dialog {
        final String id;
        final boolean group;
        final List<String> members;
        final LinkedHashMap<String, JsonObject> messages = new LinkedHashMap<String, JsonObject>();
        final Map<String, Long> readUpTo = new HashMap<String, Long>();
        final Map<String, Long> clearedUpTo = new HashMap<String, Long>();
        String title;
        String adminId;

        Dialog(String id, boolean group, List<String> members) {
            this.id = id;
            this.group = group;
            this.members = new ArrayList<String>(members);
        }

        long read(String member) {
            Long seq = readUpTo.get(member);
            return seq != null ? seq : 0L;
        }

        long cleared(String member) {
            Long seq = clearedUpTo.get(member);
            return member != null && seq != null ? seq : 0L;
        }

        /** Id of the last message member still sees (all members for null), or null. */
        String last(String member) {
            String last = null;
            for (JsonObject message : messages.values()) {
                if (message.get("seq").getAsLong() > cleared(member)) {
                    last = message.get("id").getAsString();
                }
            }
            return last;
        }

        int unread(String member) {
            int count = 0;
            for (JsonObject message : messages.values()) {
                long seq = message.get("seq").getAsLong();
                if (seq > read(member) && seq > cleared(member) && !message.get("userId").getAsString().equals(member)) {
                    count++;
                }
            }
            return count;
        }
    }

    private static final class Network {
        final int id;
        final String name;
        final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
        final Map<String, String> authStrings = new HashMap<String, String>();
        JsonObject login;
        final Map<String, Boolean> presence = new HashMap<String, Boolean>();
        final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
        final Map<String, Set<String>> requests = new HashMap<String, Set<String>>();
        final Map<String, Dialog> dialogs = new LinkedHashMap<String, Dialog>();
        final Map<String, JsonObject> albums = new LinkedHashMap<String, JsonObject>();
        final Map<String, JsonObject> photos = new LinkedHashMap<String, JsonObject>();
        final Map<String, JsonObject> posts = new LinkedHashMap<String, JsonObject>();
        final Map<String, JsonObject> videos = new LinkedHashMap<String, JsonObject>();
        final Map<String, JsonObject> comments = new LinkedHashMap<String, JsonObject>();
        final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();
        int ids;

        Network(int id, String name) {
            this.id = id;
            this.name = name;
        }

        String nextId(String kind) {
            return kind + (++ids);
        }

        String userId(String id) {
            if (!users.containsKey(id)) {
                throw new IllegalArgumentException("Unknown user " + id);
            }
            return id;
        }

        JsonObject user(String id) throws ApiException {
            JsonObject user = id != null ? users.get(id) : null;
            if (user == null) {
                throw new ApiException(ERROR_NOT_FOUND, "No user " + id);
            }
            return user;
        }

        JsonObject object(Map<String, JsonObject> objects, String id) throws ApiException {
            JsonObject object = id != null ? objects.get(id) : null;
            if (object == null) {
                throw new ApiException(ERROR_NOT_FOUND, "No object " + id);
            }
            return object;
        }

        JsonObject likeableObject(String id) throws ApiException {
            for (Map<String, JsonObject> objects : new Map[]{posts, photos, videos, comments}) {
                if (objects.containsKey(id)) {
                    return objects.get(id);
                }
            }
            throw new ApiException(ERROR_NOT_FOUND, "No object " + id);
        }

        Set<String> friendsOf(String userId) {
            Set<String> set = friends.get(userId);
            if (set == null) {
                set = new HashSet<String>();
                friends.put(userId, set);
            }
            return set;
        }

        void makeFriends(String a, String b) {
            friendsOf(a).add(b);
            friendsOf(b).add(a);
        }

        /** Users who asked userId for friendship. */
        Set<String> requestsTo(String userId) {
            Set<String> set = requests.get(userId);
            if (set == null) {
                set = new HashSet<String>();
                requests.put(userId, set);
            }
            return set;
        }

        Set<String> likersOf(String objectId) {
            Set<String> set = likes.get(objectId);
            if (set == null) {
                set = new HashSet<String>();
                likes.put(objectId, set);
            }
            return set;
        }

        Dialog newDialog(boolean group, List<String> members) {
            // ids unique across the networks: the app keys dialogs by their id alone
            Dialog dialog = new Dialog(nextId(name + "-dialog"), group, members);
            dialogs.put(dialog.id, dialog);
            return dialog;
        }

        Dialog dialogOf(String dialogId, String member) throws ApiException {
            Dialog dialog = dialogId != null ? dialogs.get(dialogId) : null;
            if (dialog == null || !dialog.members.contains(member)) {
                throw new ApiException(ERROR_NOT_FOUND, "No dialog " + dialogId);
            }
            return dialog;
        }

        Dialog personalDialog(String a, String b, boolean create) {
            for (Dialog dialog : dialogs.values()) {
                if (!dialog.group && dialog.members.contains(a) && dialog.members.contains(b)) {
                    return dialog;
                }
            }
            if (!create) {
                return null;
            }
            List<String> members = new ArrayList<String>();
            members.add(a);
            members.add(b);
            return newDialog(false, members);
        }

        JsonObject newObject(String kind, Map<String, JsonObject> objects) {
            JsonObject object = new JsonObject();
            object.addProperty("id", nextId(kind));
            objects.put(object.get("id").getAsString(), object);
            return object;
        }

        JsonObject newAlbum(String owner, String title, long created) {
            JsonObject album = newObject("album", albums);
            album.addProperty("owner", owner);
            album.addProperty("title", title);
            album.addProperty("created", created);
            album.addProperty("updated", created);
            // Albums always get privacy and commentPrivacy 0, and no call here checks them: any
            // signed-in account can list and read any user's albums, photos and wall, whereas a
            // real network applies the owner's privacy settings.
            album.addProperty("privacy", 0);
            album.addProperty("commentPrivacy", 0);
            return album;
        }

        JsonObject uploadAlbum(String owner) {
            for (JsonObject album : albums.values()) {
                if (album.get("owner").getAsString().equals(owner) && album.has("uploads")) {
                    return album;
                }
            }
            JsonObject album = newAlbum(owner, "Uploaded photos", System.currentTimeMillis() / 1000L);
            album.addProperty("uploads", 1);
            return album;
        }

        JsonObject newPhoto(JsonObject album, int width, int height, long date) {
            JsonObject photo = newObject("photo", photos);
            photo.addProperty("album", album.get("id").getAsString());
            photo.addProperty("owner", album.get("owner").getAsString());
            photo.addProperty("width", width);
            photo.addProperty("height", height);
            photo.addProperty("date", date);
            album.addProperty("updated", date);
            return photo;
        }

        JsonObject newComment(String objectId, String author, String body, long date) {
            JsonObject comment = newObject("comment", comments);
            comment.addProperty("objectId", objectId);
            comment.addProperty("author", author);
            comment.addProperty("body", body);
            comment.addProperty("date", date);
            return comment;
        }

        List<JsonObject> commentsOf(String objectId) {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject comment : comments.values()) {
                if (comment.get("objectId").getAsString().equals(objectId)) {
                    list.add(comment);
                }
            }
            return list;
        }

        /** A copy with the like and comment counts for reader, and what reader may do. */
        JsonObject likeable(JsonObject object, String reader) {
            JsonObject json = copy(object);
            String objectId = object.get("id").getAsString();
            json.addProperty("likes", likersOf(objectId).size());
            json.addProperty("liked", likersOf(objectId).contains(reader) ? 1 : 0);
            // canLike, canComment and canRepost are always 1 here, whatever the object or the
            // reader, and postsJson always sets reposts and reposted to 0; a real network derives
            // these from the object's settings and its repost history.
            json.addProperty("canLike", 1);
            if (!comments.containsKey(objectId)) {
                json.addProperty("comments", commentsOf(objectId).size());
                json.addProperty("canComment", 1);
                json.addProperty("canRepost", 1);
            }
            boolean own = reader.equals(object.has("author") ? object.get("author").getAsString() : object.has("owner") ? object.get("owner").getAsString() : null);
            json.addProperty("canEdit", own ? 1 : 0);
            json.addProperty("canDelete", own ? 1 : 0);
            return json;
        }

        JsonObject photoJson(JsonObject photo, String reader) {
            JsonObject json = likeable(photo, reader);
            // Every photo, whether uploaded or from networks.json, gets the same photo.png address
            // for all three sizes, whereas a real network serves each picture's own image at each
            // size.
            String url = FlipsServer.fileUrl("photo.png");
            json.addProperty("image.s", url);
            json.addProperty("image.m", url);
            json.addProperty("image.l", url);
            return json;
        }

        JsonObject albumJson(JsonObject album, String reader) {
            JsonObject json = copy(album);
            json.remove("uploads");
            JsonArray thumbs = new JsonArray();
            int size = 0;
            for (JsonObject photo : photos.values()) {
                if (photo.get("album").getAsString().equals(album.get("id").getAsString())) {
                    if (size++ == 0) {
                        thumbs.add(photoJson(photo, reader));
                    }
                }
            }
            json.addProperty("size", size);
            json.add("thumbs", thumbs);
            json.addProperty("canUpload", album.get("owner").getAsString().equals(reader) ? 1 : 0);
            return json;
        }

        /** {key: posts, users: their owners and authors, groups: []}. */
        JsonObject postsJson(List<JsonObject> list, String reader, String key) {
            JsonArray array = new JsonArray();
            Set<String> people = new HashSet<String>();
            for (JsonObject post : list) {
                JsonObject json = likeable(post, reader);
                fileUrls(json.get("attachments"));
                json.addProperty("reposts", 0);
                json.addProperty("reposted", 0);
                array.add(json);
                people.add(post.get("owner").getAsString());
                people.add(post.get("author").getAsString());
            }
            JsonObject result = single(key, array);
            result.add("users", usersJson(people, reader));
            result.add("groups", new JsonArray());
            return result;
        }

        JsonArray usersJson(Set<String> ids, String reader) {
            JsonArray array = new JsonArray();
            for (String id : ids) {
                if (users.containsKey(id)) {
                    array.add(userJson(id, reader, false));
                }
            }
            return array;
        }

        /**
         * The user's public fields with the friend status seen by reader (VK numbering: 1 none,
         * 2 reader asked, 3 user asked, 4 friends); detailed adds the counters. The avatar is the
         * server stand-in's file that the user's optional "avatar" names, else avatar.png. On
         * Flipsi (network 0) the whole name and the phone are the server stand-in's current profile, and a
         * user who is neither friend nor request comes without friendStatus, as a phone contact
         * does from users.watchOnlinePhones, so that the app keeps the status it has.
         */
        JsonObject userJson(String id, String reader, boolean detailed) {
            JsonObject json = copy(users.get(id));
            json.remove("token");
            JsonObject profile = this.id == 0 ? FlipsServer.profile(id) : null;
            if (profile != null) {
                if (!profile.get("nickname").isJsonNull()) {
                    json.add("firstName", profile.get("nickname"));
                    json.remove("lastName");
                }
                json.add("phone", profile.get("phone"));
            }
            Boolean online = presence.get(id);
            if (online != null) {
                json.addProperty("online", online ? 1 : 0);
            }
            String image = FlipsServer.fileUrl(json.has("avatar") ? json.remove("avatar").getAsString() : "avatar.png");
            json.addProperty("image.s", image);
            json.addProperty("image.m", image);
            int status = 1;
            if (friendsOf(reader).contains(id)) {
                status = 4;
            } else if (requestsTo(id).contains(reader)) {
                status = 2;
            } else if (requestsTo(reader).contains(id)) {
                status = 3;
            }
            if (status != 1 || this.id != 0) {
                json.addProperty("friendStatus", status);
            }
            if (detailed) {
                int albumCount = 0;
                int photoCount = 0;
                for (JsonObject album : albums.values()) {
                    albumCount += album.get("owner").getAsString().equals(id) ? 1 : 0;
                }
                for (JsonObject photo : photos.values()) {
                    photoCount += photo.get("owner").getAsString().equals(id) ? 1 : 0;
                }
                int videoCount = 0;
                for (JsonObject video : videos.values()) {
                    videoCount += video.get("owner").getAsString().equals(id) ? 1 : 0;
                }
                int friendsOnline = 0;
                for (String friend : friendsOf(id)) {
                    Boolean present = presence.get(friend);
                    friendsOnline += (present != null ? present : users.get(friend).get("online").getAsInt() == 1) ? 1 : 0;
                }
                Set<String> mutual = new HashSet<String>(friendsOf(id));
                mutual.retainAll(friendsOf(reader));
                json.addProperty("count.friends", friendsOf(id).size());
                json.addProperty("count.friendsOnline", friendsOnline);
                json.addProperty("count.friendsMutual", mutual.size());
                json.addProperty("count.albums", albumCount);
                json.addProperty("count.photos", photoCount);
                json.addProperty("count.videos", videoCount);
            }
            return json;
        }
    }
}
