/*
 * Keeps a sticky Android service that holds push-socket sessions for the stored accounts, turns
 * pushed events into cache updates and local broadcasts, and handles authentication errors by
 * re-authenticating, removing or retrying accounts. Startup runs authAllEnabledAccounts, which
 * loads enabled accounts off the main thread and passes each to addAccount. For a network id of 0,
 * addAccount goes through authAccount and then setAccountOnline; for other network ids it goes
 * straight to setAccountOnline. Only setAccountOnline's success path, onAuthSuccess, puts an
 * account into the in-memory accounts list. Failures are routed by server error code to
 * refreshAccount, to removal plus deletion of local data, or to pendingAccounts. pendingAccounts
 * is drained by reconnectAccounts when connectivity returns or when the 15-second retry timer
 * fires.
 */
package com.cydeno.flipsi.network;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.FeedbackManager;
import com.cydeno.flipsi.data.MessageNotificationManager;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.database.FlipsDatabaseHelper;
import com.cydeno.flipsi.database.UserDialog;
import com.cydeno.flipsi.database.UserMultiUser;
import com.cydeno.flipsi.network.adapters.AddUserResultAdapter;
import com.cydeno.flipsi.network.adapters.AlbumGsonAdapter;
import com.cydeno.flipsi.network.adapters.AlbumResultAdapter;
import com.cydeno.flipsi.network.adapters.AttachmentGsonAdapter;
import com.cydeno.flipsi.network.adapters.ResultAdapter;
import com.cydeno.flipsi.network.adapters.StickerAdapter;
import com.cydeno.flipsi.network.adapters.UserInfoResultAdapter;
import com.cydeno.flipsi.network.adapters.VideoResultAdapter;
import com.cydeno.flipsi.network.adapters.WallPostGsonAdapter;
import com.cydeno.flipsi.network.adapters.WallPostResultAdapter;
import com.cydeno.flipsi.network.adapters.WallReplyGsonAdapter;
import com.cydeno.flipsi.network.adapters.CommentAdapter;
import com.cydeno.flipsi.network.adapters.CommentsResultAdapter;
import com.cydeno.flipsi.network.adapters.DelUserResultAdapter;
import com.cydeno.flipsi.network.adapters.DialogResultAdapter;
import com.cydeno.flipsi.network.adapters.DocumentAdapter;
import com.cydeno.flipsi.network.adapters.FriendsResultAdapter;
import com.cydeno.flipsi.network.adapters.FwdMessageAdapter;
import com.cydeno.flipsi.network.adapters.GeoAdapter;
import com.cydeno.flipsi.network.adapters.GiftAdapter;
import com.cydeno.flipsi.network.adapters.GroupAdapter;
import com.cydeno.flipsi.network.adapters.LinkAdapter;
import com.cydeno.flipsi.network.adapters.MessageResultAdapter;
import com.cydeno.flipsi.network.adapters.NewsFeedResultAdapter;
import com.cydeno.flipsi.network.adapters.NewsAdapter;
import com.cydeno.flipsi.network.adapters.PhotoAdapter;
import com.cydeno.flipsi.network.jsmanager.FlipsiJsClientManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.AccountAddRequest;
import com.cydeno.flipsi.network.requests.AccountAuthRequest;
import com.cydeno.flipsi.network.requests.AccountOnlineRequest;
import com.cydeno.flipsi.network.requests.AccountRemoveRequest;
import com.cydeno.flipsi.network.requests.MessageHistoryRequest;
import com.cydeno.flipsi.network.requests.NewDialogSpiceRequest;
import com.cydeno.flipsi.network.results.AddUserResult;
import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.network.results.CommentsResult;
import com.cydeno.flipsi.network.results.DelUserResult;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.FriendsRequestsResult;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.network.results.NewsFeedResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.network.results.StringResponse;
import com.cydeno.flipsi.network.results.UserInfoResult;
import com.cydeno.flipsi.network.results.VideoResult;
import com.cydeno.flipsi.network.results.WallPostResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Comment;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Geo;
import com.cydeno.flipsi.objects.Gift;
import com.cydeno.flipsi.objects.Group;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.MultiUser;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.objects.Vip;
import com.cydeno.flipsi.objects.WallPost;
import com.cydeno.flipsi.objects.WallReply;
import com.cydeno.flipsi.reciever.ConnectivityChangeReceiver;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.screen.ChatFragment;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.WebService;
import com.cydeno.robowebs.socket.WebSocketClientManager;
import com.cydeno.robowebs.socket.model.ErrorListener;
import com.cydeno.robowebs.socket.model.EventListener;
import com.cydeno.robowebs.socket.model.PushError;
import com.cydeno.robowebs.socket.model.PushEvent;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.persistence.CacheManager;
import com.cydeno.robowebs.persistence.exception.CacheException;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteCacheProvider;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteDatabaseHelper;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The service is both the EventListener and the ErrorListener handed to the socket dispatcher, so
 * pushed events arrive in onEvent and push errors in onError. broadcastManager is assigned only
 * inside createListener, which createDispatcher calls, so every broadcasting method depends on the
 * dispatcher having been created first.
 */
public class FlipsiWebSService extends WebService implements ErrorListener, EventListener {

    /**
     * Accounts whose online request succeeded. The auth-failure paths, removeAccount and
     * onAuthFailure remove entries, and onError searches this list by account id.
     */
    private ArrayList<Account> accounts = new ArrayList<>();
    /**
     * Accounts waiting for a reconnect after a retryable error code or a refresh response. Because
     * it is a set, queueing the same account again adds nothing, as far as Account's equals and
     * hashCode treat the two as equal.
     */
    private HashSet<Account> pendingAccounts = new HashSet<>();
    private LocalBroadcastManager broadcastManager;
    private ConnectivityChangeReceiver connectivityReceiver;
    /**
     * True while a delayed retry runnable is posted and has not yet run or been cancelled.
     */
    private boolean timerStarted;
    /**
     * Checked by the retry runnable before it reconnects, so a cancelled timer does nothing even
     * if it was already running.
     */
    protected boolean timerCancelled;
    /**
     * Created fresh by each startRetryTimer call; it stays null until the first retry is
     * scheduled.
     */
    private Handler retryHandler;
    /**
     * Set by createGson and reused in onEvent to deserialize pushed messages with the same
     * registered adapters.
     */
    private Gson gson;

    public ArrayList<Account> getAccounts(){
        // ArrayList.clone is shallow, so callers get their own list but the same Account objects.
        return (ArrayList<Account>) accounts.clone();//return authorized accounts
    }

    @Override
    protected WebSocketClientManager createDispatcher(CacheManager cacheManager, Gson gson) {
        // Both createListener and createInterceptor return this service. The createListener call
        // also initializes broadcastManager as a side effect.
        return new FlipsiJsClientManager<>(cacheManager, gson, createListener(), createInterceptor(), getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // When the device goes online, the pending timer is cancelled first so the same pending
        // accounts are not reconnected a second time when it fires. Going offline does nothing, so
        // pendingAccounts keeps its entries until the next online change.
        connectivityReceiver = new ConnectivityChangeReceiver() {
            @Override
            public void onConnectionChanged(boolean isOnline) {
                LogUtils.log("FlipsiWebSService onConnectionChanged "+isOnline);
                if(isOnline){
                    cancelTimer();
                    reconnectAccounts();
                }
            }
        };
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Does the same network-id split as addAccount's success path: a non-zero id goes directly
     * online, while id 0 first needs authAccount with its session handle. The set is cleared after
     * dispatching, and any account that fails again with a retry code re-enters through
     * queueAccountForRetry.
     */
    protected void reconnectAccounts() {
        LogUtils.log("FlipsiWebSService tryConnectAgain ");
        for(Account account:pendingAccounts){
            if(account.getNetworkId()!=0){
                setAccountOnline(account);
            }
            else authAccount(account);
        }
        pendingAccounts.clear();
    }

    @Override
    public void onDestroy() {
        // The receiver and the timer are stopped before super.onDestroy, so neither a connectivity
        // change nor a posted retry can call reconnectAccounts on a destroyed service. The
        // repository is stopped only if ensureDialog or other code started it.
        unregisterReceiver(connectivityReceiver);
        cancelTimer();
        final ContentRepository repository = ContentRepository.getInstance(getApplicationContext());
        if(repository.isStarted()){
            repository.shouldStop();
        }
        super.onDestroy();
    }

    @Override
    public CacheManager createCacheManager(Application application) throws CacheException {
        // Backs the cache with ORMLite over FlipsDatabaseHelper, using the entity list from
        // getEntityClasses. deleteAccountData later reaches the same tables through the manager's
        // database helper.
        CacheManager cacheManager = new CacheManager();
        FlipsDatabaseHelper databaseHelper = new FlipsDatabaseHelper(application);
        OrmLiteCacheProvider cacheProvider = new OrmLiteCacheProvider(application, databaseHelper,getEntityClasses());
        cacheManager.setDatabaseHelper(cacheProvider);
        return cacheManager;
    }

    @Override
    protected Gson createGson() {
        // Every response and model type that needs a custom mapping gets its own adapter. The
        // resulting instance is stored in the gson field so onEvent parses push payloads exactly
        // as request responses are parsed.
        gson = new GsonBuilder()
                .registerTypeAdapter(com.cydeno.flipsi.network.results.Result.class, new ResultAdapter())
                .registerTypeAdapter(DialogResult.class, new DialogResultAdapter())
                .registerTypeAdapter(AlbumResult.class, new AlbumResultAdapter())
                .registerTypeAdapter(MessageResult.class, new MessageResultAdapter())
                .registerTypeAdapter(FriendsResult.class, new FriendsResultAdapter())
                .registerTypeAdapter(FriendsRequestsResult.class, new com.cydeno.flipsi.network.adapters.FriendsRequestsResultAdapter())
                .registerTypeAdapter(MessageSendResult.class, new com.cydeno.flipsi.network.adapters.MessageSendResultAdapter())
                .registerTypeAdapter(AddUserResult.class, new AddUserResultAdapter())
                .registerTypeAdapter(DelUserResult.class, new DelUserResultAdapter())
                .registerTypeAdapter(VideoResult.class, new VideoResultAdapter())
                .registerTypeAdapter(Dialog.class, new com.cydeno.flipsi.network.adapters.DialogAdapter())
                .registerTypeAdapter(Message.class, new com.cydeno.flipsi.network.adapters.MessageAdapter())
                .registerTypeAdapter(User.class, new com.cydeno.flipsi.network.adapters.UserAdapter())
                .registerTypeAdapter(UserInfoResult.class, new UserInfoResultAdapter())
                .registerTypeAdapter(Album.class, new AlbumGsonAdapter())
                .registerTypeAdapter(Attachment.class, new AttachmentGsonAdapter())
                .registerTypeAdapter(Photo.class, new PhotoAdapter())
                .registerTypeAdapter(Audio.class, new com.cydeno.flipsi.network.adapters.AudioAdapter())
                .registerTypeAdapter(Video.class, new com.cydeno.flipsi.network.adapters.VideoAdapter())
                .registerTypeAdapter(Document.class, new DocumentAdapter())
                .registerTypeAdapter(FwdMessage.class, new FwdMessageAdapter())
                .registerTypeAdapter(Gift.class, new GiftAdapter())
                .registerTypeAdapter(Sticker.class, new StickerAdapter())
                .registerTypeAdapter(WallPost.class, new WallPostGsonAdapter())
                .registerTypeAdapter(WallReply.class, new WallReplyGsonAdapter())
                .registerTypeAdapter(CommentsResult.class, new CommentsResultAdapter())
                .registerTypeAdapter(Comment.class, new CommentAdapter())
                .registerTypeAdapter(NewsFeedResult.class, new NewsFeedResultAdapter())
                .registerTypeAdapter(Group.class, new GroupAdapter())
                .registerTypeAdapter(News.class, new NewsAdapter())
                .registerTypeAdapter(WallPostResult.class, new WallPostResultAdapter())
                .registerTypeAdapter(Link.class, new LinkAdapter())
                .registerTypeAdapter(Geo.class, new GeoAdapter())
                .create();
        return gson;
    }

    /**
     * This list is passed to OrmLiteCacheProvider as the entity set in createCacheManager. A
     * class persisted through the cache must appear here.
     */
    public static List<Class<?>> getEntityClasses() {
        // A new list is built on each call, so a caller can change the returned list without
        // affecting later calls.
        List<Class<?>> classes = new ArrayList<>();
        classes.add(Account.class);
        classes.add(MessageResult.class);
        classes.add(DialogResult.class);
        classes.add(AlbumResult.class);
        classes.add(FriendsResult.class);
        classes.add(Dialog.class);
        classes.add(Message.class);
        classes.add(User.class);
        classes.add(MultiUser.class);
        classes.add(UserDialog.class);
        classes.add(UserMultiUser.class);
        classes.add(Attachment.class);
        classes.add(Photo.class);
        classes.add(Audio.class);
        classes.add(Video.class);
        classes.add(Document.class);
        classes.add(FwdMessage.class);
        classes.add(Gift.class);
        classes.add(Link.class);
        classes.add(Geo.class);
        classes.add(Sticker.class);
        classes.add(Album.class);
        classes.add(Content.class);
        classes.add(Product.class);
        classes.add(Bought.class);
        classes.add(StringResponse.class);
        classes.add(Vip.class);
        classes.add(WallPost.class);
        classes.add(WallReply.class);
        classes.add(NewsFeedResult.class);
        classes.add(News.class);
        classes.add(Group.class);
        classes.add(WallPostResult.class);
        return classes;
    }

    @Override
    protected EventListener createListener() {
        // Local broadcasts stay inside this app's process. This assignment is the only place the
        // field is set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        return this;
    }

    @Override
    protected ErrorListener createInterceptor() {
        // Returning this routes push errors into onError.
        return this;
    }

    @Override
    public void onEvent(PushEvent event) {
        LogUtils.log("FlipsiWebSService onInform " + event.getType());
        // The event data must be a JSON object; Gson's getAsJsonObject throws for any other
        // element type. The source id doubles as the account id, and its part before the first
        // underscore is parsed as the network id. For example, a source id of "5_42" gives netId
        // 5, and a non-numeric prefix throws NumberFormatException.
        JsonObject json = event.getData().getAsJsonObject();
        int netId = Integer.valueOf(event.getSourceId().split("_")[0]);
        // Event types without a case here, and those with no default branch, are ignored.
        switch (event.getType()) {
            case ONLINE:
                setUserOnlineState(json.get("id").getAsString(), netId, true);
                break;
            case OFFLINE:
                setUserOnlineState(json.get("id").getAsString(), netId, false);
                break;
            case DIALOG_READ:
                // The "self" field counts as true only when it equals 1; any other integer counts
                // as false.
                markDialogRead(json.get("id").getAsString(), netId, json.get("self").getAsInt() == 1);
                break;
            case MESSAGE_NEW:
                // netId and the full source id are written into the JSON before deserialization,
                // so they are present in what the Message adapter reads. dialogId and the group
                // flag are then set on the parsed message.
                json.addProperty("netId", netId);
                json.addProperty("accId", event.getSourceId());
                Message message = gson.fromJson(json, Message.class);
                message.setDialogId(json.get("dialogId").getAsString());
                message.setGroupChat(json.get("group").getAsInt() == 1);
                // A missing count defaults to 0. If either count is positive, the message is
                // reloaded through refetchMessage and the break skips handleNewMessage here. For
                // example, attachCount 2 with no fwdCount takes the refetch path, while
                // attachCount 0 with fwdCount 0 falls through to handleNewMessage.
                if(json.has("attachCount") || json.has("fwdCount")){
                    int attachCount = json.has("attachCount")?json.get("attachCount").getAsInt():0;
                    int fwdCount = json.has("fwdCount")?json.get("fwdCount").getAsInt():0;
                    if (attachCount > 0 || fwdCount > 0) {
                        refetchMessage(message);
                        break;
                    }
                }
                handleNewMessage(message);
                break;
            case TOKEN:
                // The new auth string is persisted for the account whose id equals the event's
                // source id.
                updateAuthString(event.getSourceId(), json.get("authString").getAsString());
                break;
            case USER_ACTIVITY:
                // Receivers must read the dialog id under the key "whithId", spelled exactly as
                // written here.
                Intent intent = new Intent("typing_message");
                intent.putExtra("userId", json.get("id").getAsString());
                intent.putExtra("whithId", json.get("dialogId").getAsString());
                broadcastManager.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Requests the dialog's history through MessageHistoryRequest and passes on only the returned
     * message whose id equals the pushed message's id. If no returned message matches, nothing is
     * broadcast for it.
     */
    private void refetchMessage(final Message source) {
        FlipsiWebSManager.getInstance(getApplicationContext()).execute(
                new MessageHistoryRequest(source.getNetworkId(), source.getDialogId(), null,
                        source.isGroupChat(), 5L, 0L, getApplicationContext()), new RequestCallback() {
                    @Override
                    public void onRequestSuccess(Object o) {
                        handleResult((MessageResult) o);
                    }

                    @Override
                    public void onRequestFailure(ServiceException e) {

                    }

                    public void handleResult(MessageResult result){
                        if(result!=null && result.getMessages()!=null){
                            for(Message message:result.getMessages()){
                                if(message.getId().equals(source.getId())){
                                    handleNewMessage(message);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onError(final PushError event) {
        // All error handling is posted to the main looper, so changes to accounts and the Handler
        // created by startRetryTimer happen on the main thread. An event with a null error is
        // dropped.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LogUtils.log("FlipsiWebSService onInformError "+event.getError());
                if (event.getError() == null) return;

                switch (event.getError()){
                    // The in-memory list is searched first. An account with network id 0 is
                    // re-authenticated through refreshAccount instead of being removed. Any other
                    // account loses its server session and its local rows, its network id is
                    // recorded through clearNetworkState, and an "auth_failed" broadcast goes out.
                    case PROVIDER_AUTH_FAILED:
                        Account account = null;
                        for(Account a:accounts){
                            if(a.getAccId().equals(event.getSourceId())) {
                                account = a;
                                break;
                            }
                        }
                        if (account != null){
                            LogUtils.log("FlipsiWebSService onInformError2 "+event.getError());
                            accounts.remove(account);
                            if(account.getNetworkId() == 0) refreshAccount(account);
                            else {
                                removeAccount(account);
                                deleteAccountData(account);
                                clearNetworkState(account);
                                onAuthFailure(account);
                            }

                        }
                        else AccountStorage.getInstance(getApplicationContext()).getAccountByAccIdAsync(event.getSourceId(), new AccountStorage.AccountCallback() {
                            @Override
                            public void onAccountResult(final Account account) {
                                if (account != null) {
                                    if(account.getNetworkId() == 0) refreshAccount(account);
                                    else {
                                        LogUtils.log("FlipsiWebSService onInformError3 "+event.getError());
                                        removeAccount(account);
                                        deleteAccountData(account);
                                        clearNetworkState(account);
                                        onAuthFailure(account);
                                    }
                                }
                            }
                        });
                        break;
                    case FATAL_ERROR:
                        // A fatal push error stops the whole service through the manager rather
                        // than handling a single account.
                        FlipsiWebSManager.getInstance(FlipsiWebSService.this).stopService();
                        break;
                }
            }
        });
    }

    /**
     * The manager updates the cached user. A positive what in the callback means the update
     * applied and triggers a "user_status_change" broadcast. Zero or a negative value broadcasts
     * nothing.
     */
    public void setUserOnlineState(final String userId, final int netId, final boolean flag) {
        FlipsiWebSManager.getInstance(getApplicationContext()).setUserOnline(userId, netId, flag, new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message message) {
                if(message.what>0) {
                    Intent intent = new Intent("user_status_change");
                    intent.putExtra("netId", netId);
                    intent.putExtra("userId", userId);
                    intent.putExtra("isOnline", flag);
                    broadcastManager.sendBroadcast(intent);
                }
                return false;
            }
        });
    }

    /**
     * Works like setUserOnlineState: only a positive callback what sends "read_message", carrying
     * the dialog id, the network id and whether the read came from this side.
     */
    private void markDialogRead(final String id, final int netId, final boolean isSelf) {
        FlipsiWebSManager.getInstance(getApplicationContext()).markDialogAsRead(id, netId, isSelf, new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message message) {
                if(message.what>0) {
                    Intent intent = new Intent("read_message");
                    intent.putExtra("dialogId", id);
                    intent.putExtra("netId", netId);
                    intent.putExtra("self", isSelf);
                    broadcastManager.sendBroadcast(intent);
                }
                return false;
            }
        });
    }

    /**
     * The cache insert reports through message.what. A value of 0 broadcasts at once. A value of 1
     * goes through ensureDialog, which broadcasts only after its dialog request succeeds. Any
     * other value sends nothing.
     */
    public void handleNewMessage(final Message newMessage) {
        LogUtils.log("FlipsiWebSService newMessage " + newMessage.getDialogId());
        FlipsiWebSManager.getInstance(getApplicationContext()).addMessageToCache(newMessage, new Handler.Callback() {
            @Override
            public boolean handleMessage(android.os.Message message) {
                LogUtils.log("FlipsiWebSService newMessage handleMessage what="+message.what);
                if (message.what == 0) {
                    broadcastNewMessage(newMessage);

                } else if (message.what == 1) {
                    ensureDialog(newMessage);
                }
                return false;
            }
        });
    }

    /**
     * The request cache key joins network id and dialog id. For example, network 3 and dialog "77"
     * give "newDialog_3_77". The request is queued before the repository is started, and it is
     * started only if it is not already running. A failed request produces no broadcast for the
     * message.
     */
    protected void ensureDialog(final Message newMessage) {
        final ContentRepository repository = ContentRepository.getInstance(getApplicationContext());
        RequestListener<Dialog> listener = new RequestListener<Dialog>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Dialog dialog) {
                broadcastNewMessage(newMessage);
            }
        };
        NewDialogSpiceRequest request = new NewDialogSpiceRequest(newMessage, this);
        repository.execute(request, "newDialog_" + newMessage.getNetworkId() + "_" + newMessage.getDialogId(), -1L, listener);
        if(!repository.isStarted()){
            repository.start(getApplicationContext());
        }
    }

    protected void broadcastNewMessage(Message message) {
        LogUtils.log("FlipsiWebSService notifyOnNewMessage");
        // The "new_message" broadcast goes out for every message that reaches this method, whether
        // incoming or outgoing.
        Intent intent = new Intent("new_message");
        intent.putExtra("message", message);
        broadcastManager.sendBroadcast(intent);

        // Outgoing messages never trigger a notification or a sound. An incoming message shows a
        // notification when MainActivity is not resumed and the preference allows it. When
        // MainActivity is resumed, it plays the incoming sound only if ChatFragment.updateDrawer()
        // returns false.
        final boolean isAsOut = message.isOutbox();
        if (!MainActivity.resumed) {
            if (!isAsOut && AppPrefs.isMsgNotifEnabled(getApplicationContext())) {
                showNotification(message);
            }
        } else if (!isAsOut && !ChatFragment.updateDrawer()) {
            FeedbackManager.playFeedback(getApplicationContext(), R.raw.msg_in);
        }
    }

    /**
     * A negative id from the notifier means no notification was shown, so no user lookup happens.
     * Otherwise the sender is loaded by fromId, and the first returned user's info is applied to
     * that notification id. An empty or null user list leaves the notification as first shown.
     */
    private void showNotification(Message message) {
        final MessageNotificationManager notifier = MessageNotificationManager.getInstance(getApplicationContext());
        final int notifyId = notifier.showNotification(message);
        LogUtils.log("FlipsiWebSService showNotification "+notifyId);
        if (notifyId < 0) return;
        UserSource userSource = UserSource.create(message.getNetworkId(), getApplicationContext());
        final ArrayList<String> userIds = new ArrayList<>();
        userIds.add(message.getFromId());
        final boolean isGroupChat = message.isGroupChat();
        userSource.loadUsersByIds(userIds, true, new UserSource.UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> users) {
                if (users != null && users.size() > 0) {
                    notifier.updateUserInfo(users.get(0), notifyId, isGroupChat);
                }
            }
        });
    }

    private void updateAuthString(String accId, String authString) {
        LogUtils.log("FlipsiWebSService updateAuthString " + accId);
        // The Account passed to storage carries only the account id and the new auth string; every
        // other field keeps the value a new Account gets.
        Account account = new Account();
        account.setAccId(accId);
        account.setAuth_string(authString);
        // A null callback is passed, so nothing observes the result of the update.
        AccountStorage.getInstance(getApplicationContext()).updateAccountAsync(account, (AccountStorage.AccountUpdateCallback) null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The redelivery and retry flags are only logged; they do not change what happens next.
        super.onStartCommand(intent, flags, startId);
        LogUtils.log("FlipsiWebSService onStartCommand " + flags);
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
            LogUtils.log("FlipsiWebSService onStartCommand START_FLAG_REDELIVERY");
        }
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
            LogUtils.log("FlipsiWebSService onStartCommand START_FLAG_RETRY");
        }
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getApplicationContext());
        if(!manager.isServiceRunning()){
            LogUtils.log("FlipsiWebSService onStartCommand NOT STARTED. START");
            // Starts the manager only when it does not already report the service as running, so
            // repeated start commands do not start it twice.
            manager.startService();
        }
        // START_STICKY asks Android to recreate the service after the system kills it, and the
        // recreated service then gets onStartCommand with a null intent.
        return Service.START_STICKY;
    }

    public void authAllEnabledAccounts(){
        LogUtils.log("FlipsiWebSService startAuthAllEnabledAccounts");
        // The raw AsyncTask loads enabled accounts in doInBackground and calls addAccount for each
        // from onPostExecute, on the main thread. execute receives a Void[] as its varargs array,
        // so the cast to Void[] in doInBackground succeeds. An empty result adds nothing.
        new AsyncTask() {
            @Override
            protected void onPostExecute(Object accounts) {
                authAccounts((ArrayList<Account>) accounts);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return loadAccounts((Void[])params);
            }

            protected ArrayList<Account> loadAccounts(Void... params) {
                return AccountStorage.getInstance(getApplicationContext()).getAccounts(true);
            }

            protected void authAccounts(ArrayList<Account> result) {
                if(result.size()>0) {
                    for (Account account : result){
                        addAccount(account);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Accounts with network id 13 are skipped entirely. For any other account, a priority-0 add
     * request is sent, and on success the account continues to authAccount for id 0 or to
     * setAccountOnline for other ids. A failed add request leaves the account untouched.
     */
    public void addAccount(final Account account) {
        LogUtils.log("FlipsiWebSService addAccount "+account.getAccId());
        if (account.getNetworkId() != 13) {
            FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getApplicationContext());
            AccountAddRequest request = new AccountAddRequest(account.getAccId(), account.getNetworkId(), account.getAuth_string());
            request.setPriority(0);
            manager.execute(request, new RequestCallback<Result>() {
                @Override
                public void onRequestSuccess(Result result) {
                    handleResult(result);
                }

                @Override
                public void onRequestFailure(ServiceException e) {
                }

                public void handleResult(Result result){
                    if(account.getNetworkId()!=0){
                        setAccountOnline(account);
                    }
                    else authAccount(account);
                }
            });
        }
    }

    /**
     * Sends the stored session handle. On success the account continues to setAccountOnline.
     */
    private void authAccount(final Account account){
        LogUtils.log("FlipsiWebSService authAccount "+account.getAccId());
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getApplicationContext());
        AccountAuthRequest request = new AccountAuthRequest(account.getAccId(), account.getSession_handle());
        request.setPriority(0);
        manager.execute(request, new RequestCallback<Result>() {
            @Override
            public void onRequestSuccess(Result result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(ServiceException e) {
                LogUtils.log("FlipsiWebSService authAccount onRequestFailure" +account.getAccId());
                JsonParser parser = new JsonParser();
                try {
                    // The exception message is parsed as JSON to read a server code. Text that is
                    // not JSON is caught and only printed, and JSON that is not an object or has
                    // no "code" is ignored.
                    JsonElement jsonEl = parser.parse(e.getMessage());
                    if(jsonEl.isJsonObject()){
                        JsonObject object = jsonEl.getAsJsonObject();
                        if(object.has("code")){
                            int code = object.get("code").getAsInt();
                            // Unlike onError and setAccountOnline, this branch sends no
                            // "auth_failed" broadcast. A network id of 0 gets a fresh session
                            // through refreshAccount. Any other id has its session removed, its
                            // rows deleted and its network state recorded.
                            if (code == 306){//auth failed
                                accounts.remove(account);
                                if(account.getNetworkId()==0) refreshAccount(account);
                                else {
                                    removeAccount(account);
                                    deleteAccountData(account);
                                    clearNetworkState(account);
                                }
                            } else if (code == 3010) {
                                removeAccount(account);
                                queueAccountForRetry(account);
                            }
                        }
                    }
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                }
            }

            public void handleResult(Result result){
                LogUtils.log("FlipsiWebSService authAccount onRequestSuccess"+account.getAccId());
                setAccountOnline(account);
            }
        });
    }

    /**
     * The timer starts only if the network is available now. Otherwise the account waits in
     * pendingAccounts until the connectivity receiver sees the device come online.
     */
    protected void queueAccountForRetry(Account account) {
        pendingAccounts.add(account);
        if(AppUtils.isNetworkAvailable(getApplicationContext())){
            startRetryTimer();
        }
    }

    private void startRetryTimer() {
        LogUtils.log("FlipsiWebSService startTimer isTimerStarted="+timerStarted);
        // At most one delayed retry is pending at a time. timerStarted is reset inside the
        // runnable or by cancelTimer, so a new timer can start only after the previous one has
        // fired or been cancelled.
        if(!timerStarted){
            timerCancelled = false;
            timerStarted = true;
            // Delay is in milliseconds, so 15000 schedules the retry 15 seconds later.
            long delay = 15000;
            // Handler() binds to the calling thread's Looper, and it throws if that thread has
            // none.
            retryHandler = new Handler();
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // timerStarted is cleared before reconnecting, so an account failing again
                    // inside reconnectAccounts can schedule a new timer.
                    timerStarted = false;
                    LogUtils.log("FlipsiWebSService startTimer isTimerCancel=" + timerCancelled + " isOnline=" + AppUtils.isNetworkAvailable(getApplicationContext()));
                    // If the device is offline when the timer fires, the pending accounts stay
                    // queued for the connectivity receiver.
                    if(!timerCancelled && AppUtils.isNetworkAvailable(getApplicationContext())){
                        reconnectAccounts();
                    }
                }
            }, delay);
        }
    }

    /**
     * This sets the flag and removes the posted runnable, so a new timer can be started.
     */
    private void cancelTimer() {
        timerCancelled = true;
        timerStarted = false;
        // retryHandler is null until the first timer is scheduled;
        // removeCallbacksAndMessages(null) drops everything posted to it.
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Gets a new session by phone number through FlipsApi. Code 0 with "sessid" stores the session
     * handle and its expiry, which is given in seconds and stored in milliseconds: for example,
     * 120 becomes 120000. The updated account is saved and then passed to authAccount, which leads
     * on to setAccountOnline. Code 0 without "sessid" does nothing, code 91 queues a retry, and
     * any other code removes the account.
     */
    protected void refreshAccount(final Account account) {
        LogUtils.log("FlipsiWebSService refreshFlipsiAccount "+account.getAccId());
        FlipsApi.getInstance(getApplicationContext()).authenticate(account.getPhone(), new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                JsonElement json = (new JsonParser()).parse(response);
                int code = json.getAsJsonObject().get("code").getAsInt();
                if (code == 0) {//OK
                    if (json.getAsJsonObject().has("sessid")) {
                        account.setSession_handle(json.getAsJsonObject().get("sessid").getAsString());
                        account.setExpires_in(json.getAsJsonObject().get("sess_expired_at").getAsLong() * 1000L);
                        AccountStorage.getInstance(getApplicationContext()).updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
                            @Override
                            public void onAccountUpdated(Account updated) {
                                if(updated!=null) authAccount(updated);
                            }
                        });
                    }
                } else if (code == 91) {
                    queueAccountForRetry(account);
                } else {
                    removeAccount(account);
                }
            }
        });
    }

    /**
     * Removes the account from memory and asks the server to drop its session. The null callback
     * means the outcome is never observed, and stored data is left for deleteAccountData.
     */
    public void removeAccount(Account account) {
        LogUtils.log("FlipsiWebSService removeAccount "+account.getAccId());
        accounts.remove(account);
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getApplicationContext());
        AccountRemoveRequest request = new AccountRemoveRequest(account.getAccId());
        request.setPriority(0);
        manager.execute(request, null);
    }

    /**
     * Called after deleteAccountData on the paths that handle auth failures for accounts with a
     * non-zero network id.
     */
    protected void clearNetworkState(Account account) {
        AppPrefs.addAuthId(account.getNetworkId(), getApplicationContext());
    }

    /**
     * First deletes the stored account, then removes rows by network id, so every account on the
     * same network loses its rows in those tables. A failure on one table is printed and the loop
     * moves on to the next; a failure in the table query ends the method.
     */
    protected void deleteAccountData(Account account) {
        AccountStorage.deleteAccount(account, getApplicationContext());
        OrmLiteDatabaseHelper helper = FlipsiWebSManager.getInstance(getApplicationContext()).getDbHelper();
        try {
            Dao dao = helper.getDao(Account.class);
            // every table with a network_id column gets this network's rows removed
            GenericRawResults<String[]> results = dao.queryRaw("SELECT name FROM sqlite_master WHERE type='table' AND sql LIKE '%`network_id` int%'");
            List<String[]> list = results.getResults();
            for (String[] strings : list) {
                String name = strings[0];
                try {
                    dao.executeRaw("DELETE FROM '" + name + "' WHERE network_id = " + account.getNetworkId());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the global status from preferences together with the account id. Success goes to
     * onAuthSuccess, which is the only place accounts gain entries.
     */
    private void setAccountOnline(final Account account) {
        LogUtils.log("FlipsiWebSService setAccountOnline "+account.getAccId());
        final int status = AppPrefs.getGlobalStatus(getApplicationContext());
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(getApplicationContext());
        AccountOnlineRequest request = new AccountOnlineRequest(account.getAccId(), status);
        request.setPriority(0);
        manager.execute(request, new RequestCallback<Result>() {
            @Override
            public void onRequestSuccess(Result result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(ServiceException e) {
                JsonParser parser = new JsonParser();
                try {
                    JsonElement jsonEl = parser.parse(e.getMessage());
                    if(jsonEl.isJsonObject()){
                        JsonObject object = jsonEl.getAsJsonObject();
                        if(object.has("code")){
                            int code = object.get("code").getAsInt();
                            // This branch broadcasts "auth_failed" for every network id. Only
                            // non-zero ids also lose session, data and network state, and an id of
                            // 0 is not refreshed here, unlike in authAccount.
                            if (code == 306) {//auth failed
                                accounts.remove(account);
                                onAuthFailure(account);
                                if(account.getNetworkId()!=0){
                                    removeAccount(account);
                                    deleteAccountData(account);
                                    clearNetworkState(account);
                                }
                            }
                            else if (code == 3002) {
                                queueAccountForRetry(account);
                            }
                        }
                    }
                } catch (JsonSyntaxException ex) {
                    ex.printStackTrace();
                }
            }

            public void handleResult(Result result){
                onAuthSuccess(account);
            }
        });
    }

    /**
     * Adds the account without checking whether it is already in the list, then broadcasts
     * "auth_success". Resending of pending outgoing messages starts after each successful login.
     */
    public void onAuthSuccess(Account account) {
        LogUtils.log("FlipsiWebSService authSuccess "+account.getAccId());
        accounts.add(account);
        Intent intent = new Intent("auth_success");
        intent.putExtra("account", account);
        broadcastManager.sendBroadcast(intent);
        PendingMessagesManager.getInstance(getApplicationContext()).startResending();
    }

    /**
     * Several callers have already removed the account before calling this. ArrayList.remove then
     * just returns false, and the "auth_failed" broadcast is still sent.
     */
    public void onAuthFailure(Account account) {
        LogUtils.log("FlipsiWebSService authFailure "+account.getAccId());
        accounts.remove(account);
        Intent intent = new Intent("auth_failed");
        intent.putExtra("account", account);
        broadcastManager.sendBroadcast(intent);
    }
}
