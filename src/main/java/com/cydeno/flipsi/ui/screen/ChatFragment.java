/*
 * Shows one conversation as a scrolling message list under a header with avatar, name and status,
 * and sends what the user composes in an embedded message bar. Loaded messages reach the list
 * through loadMessagesFromCache. Network fetches in loadMessages and loadHistory refresh the local
 * cache and then re-read it. The shared offset, loading, hasMore and cacheLoaded fields carry
 * paging state between those callbacks. An outgoing message gets a temporary id and appears at
 * once, then goes through dialogSource, and updateMessageState records the outcome in the cache
 * and the pending queue. Local broadcasts registered in onCreate feed new, typing, status and
 * pending-send events back in, and long-press selection mode drives the toolbar menu.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.data.FeedbackManager;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.data.SearchImageManager;
import com.cydeno.flipsi.listener.DialogsCallback;
import com.cydeno.flipsi.listener.EndlessScrollListener;
import com.cydeno.flipsi.listener.MessagesCallback;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.phonebook.PhoneBookMessageManager;
import com.cydeno.flipsi.network.requests.ChatCreateRequest;
import com.cydeno.flipsi.network.requests.MessageHistoryRequest;
import com.cydeno.flipsi.network.requests.MessagesSpiceRequest;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Ability;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Document;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Link;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.ui.AttachInjector;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.ChatListAdapter;
import com.cydeno.flipsi.ui.imageviewer.GifActivity;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.ErrorFormatter;
import com.cydeno.flipsi.utils.ImageUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.messagebarlib.MessageBarData;
import com.cydeno.messagebarlib.MessageBarFragment;
import com.cydeno.messagebarlib.SmileBarFragment;
import com.cydeno.messagebarlib.attach.MessageBarAttachment;
import com.cydeno.messagebarlib.stickers.Sticker;
import com.cydeno.messagebarlib.stickers.StickerFragment;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.squareup.leakcanary.RefWatcher;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the adapter's item and selection listeners and the message bar listener, so taps on
 * messages, selection changes and composed messages all call back into this fragment.
 */
public class ChatFragment extends BaseFragment implements ChatListAdapter.ItemListener, ChatListAdapter.SelectionListener, MessageBarFragment.MessageBarListener {

    /**
     * Static, so it is shared by every instance. onResume sets it, onPause clears it,
     * markMessagesRead checks it, and other screens read it through updateDrawer.
     */
    private static boolean resumed;

    /**
     * Compared against fixed values throughout to choose the fetch path, the send path, the status
     * line and the message bar features, so each supported network needs its value handled in
     * those places.
     */
    private int networkId;
    /**
     * Can be null when the chat was opened from a user or as a group to create. It is filled or
     * replaced later by cache results, send results, pending-send broadcasts and group creation.
     */
    private String dialogId;

    /**
     * Built in onCreateView from networkId, so any method that uses it, including the broadcast
     * receiver, depends on the view having been created first.
     */
    private DialogSource dialogSource;

    private RecyclerView messagesList;

    private TextView emptyView;
    private ChatListAdapter adapter;
    /**
     * Stays registered from onCreate to onDestroy. It therefore outlives each view, and every
     * branch checks getActivity or adapter before touching UI.
     */
    private BroadcastReceiver messageReceiver;

    /**
     * cacheLoaded allows an empty cache read to end paging. needCreate marks a group that exists
     * only locally. firstLoad asks onResume to fetch history as well as cache. loading tells the
     * cache callback to recompute hasMore. needInitLoad limits the delayed first load to fresh,
     * non-restored views.
     */
    private boolean cacheLoaded, needCreate, firstLoad, loading, needInitLoad;

    private boolean isGroup;
    /**
     * Id of the other user in a one-to-one chat. It is set in setUserInfo and used as part of the
     * BundleCache key, as the fallback dialog id when sending, and as the single recipient in
     * sendMessageToDialogs.
     */
    private String uid;

    private RelativeLayout photoBox;
    private TextView nameView;
    private TextView statusView;
    private ImageView backgroundView;
    private Dialog dialog;
    private User user;
    private ProgressDialog progressDialog;
    /**
     * Status text captured when a typing indicator starts, so the header can be restored after the
     * typing timeout or when a new message arrives.
     */
    private String savedStatus;
    /**
     * Whether older messages remain. It is recomputed only when a cache read follows a deliberate
     * load, and it is saved and restored through onSaveInstanceState and BundleCache.
     */
    private boolean hasMore;
    /**
     * Non-null only while a typing indicator is on screen; its delayed message restores
     * savedStatus and then nulls the field.
     */
    private Handler typingHandler;
    private EndlessScrollListener scrollListener;
    private KeyboardAwareScroller chatHelper;
    private SearchImageManager photoPicker;
    private MessageBarFragment messageBar;
    private RelativeLayout messageBarContainer;

    /**
     * Row offset of the latest cache or network read. It is reset to 0 on every send and reused by
     * the receiver, onResume and sendMessageToDialogs to re-read from the same point.
     */
    private long offset;
    /**
     * Attachments handed in before the view exists. Only the first is shown in the message bar,
     * and its attachment id stands for the whole list when the message is sent or the attachment
     * removed.
     */
    private ArrayList<Attachment> pendingAttachments;
    /**
     * -1 means no saved scroll position. Otherwise appendMessages scrolls to this index once and
     * then resets it to -1.
     */
    private int savedListPosition = -1;
    /**
     * True while at least one message is selected. It switches item clicks from the context menu
     * to toggling selection, and switches the toolbar to selection colors and actions.
     */
    private boolean selectionMode;
    /**
     * Phone-book address fetched once for the network 13 status line; once set, later status
     * updates return early and leave the shown text alone.
     */
    private String address;

    /**
     * Arguments with a "dialog" key take precedence in readArguments, which copies id, network and
     * group flag from the dialog itself.
     */
    public static ChatFragment newInstance(final Dialog dialog) {
        final ChatFragment fragment = new ChatFragment();

        final Bundle bundle = new Bundle(1);
        bundle.putParcelable("dialog", dialog);

        fragment.setArguments(bundle);

        return fragment;
    }

    public static ChatFragment newInstance(User user) {
        return newInstance(user, null);
    }

    /**
     * The optional start message is put into the bundle only when non-null, and setupMessageBar
     * consumes and removes it so it prefills the bar once.
     */
    public static ChatFragment newInstance(User user, String startMsg) {

        final ChatFragment fragment = new ChatFragment();

        final Bundle bundle = new Bundle(2);
        bundle.putParcelable("user", user);
        if (startMsg != null)
            bundle.putString("start_msg", startMsg);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Opens a chat by id alone. No user or dialog is known yet, so the header stays hidden until a
     * cache read supplies the dialog and setUserInfo runs again.
     */
    public static ChatFragment newInstance(String dialogId, int networkId, boolean isGroup, boolean backStack) {

        final ChatFragment fragment = new ChatFragment();

        final Bundle bundle = new Bundle(4);
        bundle.putString("dialog_id", dialogId);
        bundle.putInt("net_id", networkId);
        bundle.putBoolean("is_group", isGroup);
        bundle.putBoolean("backstack", backStack);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Sets up a group that does not exist yet: need_create makes the first text message create the
     * chat on the server. The network id comes from the first member, so members must hold at
     * least one user.
     */
    public static Fragment newGroupInstance(ArrayList<User> members, String title) {
        final ChatFragment fragment = new ChatFragment();

        final Bundle bundle = new Bundle(4);
        bundle.putParcelableArrayList("members", members);
        bundle.putString("title", title);
        bundle.putInt("net_id", members.get(0).getNetworkId());
        bundle.putBoolean("is_group", true);
        bundle.putBoolean("need_create", true);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * The receiver and keyboard helper are created here rather than in onCreateView, so they
     * persist across view recreation until onDestroy releases them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.log("ChatFragment onCreate " + savedInstanceState);

        registerMessageReceiver();

        chatHelper = new KeyboardAwareScroller(getActivity());

        setHasOptionsMenu(true);
    }

    /**
     * Listens for local broadcasts about new, read, typing and pending messages and user status changes.
     */
    private void registerMessageReceiver() {
        // Each branch compares the broadcast's dialog id with this fragment's, so events for other
        // conversations are ignored, except new messages, which only play the incoming sound.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can arrive after the fragment has detached; without this check,
                // getActivity and getString below would fail.
                if (getActivity() == null) return;

                if (intent.getAction().equals("new_message")) {
                    final Message message = intent.getParcelableExtra("message");

                    if (message.getDialogId().equals(dialogId)) {
                        LogUtils.log("ChatFragment ACTION_NEW_MESSAGE ");
                        // A new message in this dialog is not inserted directly. The cache is
                        // re-read from the current offset, so the list shows exactly what the
                        // cache now holds.
                        loadMessagesFromCache(offset);

                        // The arrival ends any typing indicator early by restoring the header text
                        // saved when it began.
                        if (savedStatus != null) statusView.setText(savedStatus);

                        if (adapter != null) markMessagesRead();
                    } else {
                        // Only messages for other dialogs play the incoming sound here; messages
                        // for the open dialog are shown without it.
                        FeedbackManager.playFeedback(getActivity().getApplicationContext(), R.raw.msg_in);
                    }

                } else if (intent.getAction().equals("read_message")) {
                    LogUtils.log("ChatFragment ACTION_READ_MESSAGE");
                    final String messageId = intent.getStringExtra("messageId");
                    final String dialogId = intent.getStringExtra("dialogId");
                    final boolean self = intent.getBooleanExtra("self", false);
                    // Acts only on events for this dialog that did not come from this device's own
                    // user. A null messageId calls markPendingFailed, and any other id calls
                    // markFailed for that one message.
                    if (dialogId.equals(ChatFragment.this.dialogId) && !self) {
                        if (adapter != null) {
                            if (messageId == null) {
                                adapter.markPendingFailed();
                            } else {
                                adapter.markFailed(messageId);
                            }
                        }
                    }
                } else if (intent.getAction().equals("typing_message")) {
                    final String whithId = intent.getStringExtra("whithId");
                    // The typing event carries no user name here, so showTyping gets an empty
                    // string and the header shows only the typing text.
                    if (whithId.equals(dialogId)) showTyping("");
                } else if (intent.getAction().equals("user_status_change")) {
                    if (adapter == null) return;

                    final String uid = intent.getStringExtra("userId");
                    final User user = adapter.getUser(uid);
                    // Status changes for the id returned by dialogSource.getMyUid() are
                    // skipped. For everyone else, last-seen is set to the current time in seconds.
                    if (user != null && !user.getUid().equals(dialogSource.getMyUid())) {
                        user.setOnline(intent.getBooleanExtra("isOnline", false));
                        user.setLastSeen(System.currentTimeMillis() / 1000);
                        updateUserStatus(user);
                    }
                } else if (intent.getAction().equals("send_pending_message")) {
                    final String oldDialogId = intent.getStringExtra("oldDialogId");
                    LogUtils.log("ChatFragment ACTION_SEND_PENDING_MESSAGE1 " + oldDialogId);
                    // A queued message was sent and the server returned new ids. The check on the
                    // old dialog id makes sure only the chat that queued it switches over.
                    if (dialogId != null && dialogId.equals(oldDialogId) && adapter != null) {
                        final String newDialogId = intent.getStringExtra("newDialogId");
                        final String oldMessageId = intent.getStringExtra("oldMessageId");
                        final String newMessageId = intent.getStringExtra("newMessageId");
                        final int state = intent.getIntExtra("state", -1);
                        LogUtils.log("ChatFragment ACTION_SEND_PENDING_MESSAGE2 " + newDialogId + " " + oldMessageId + " " + newMessageId);
                        // Replacing the dialog id keeps later sends, reads and broadcast matches
                        // aligned with the id the server now uses.
                        ChatFragment.this.dialogId = newDialogId;
                        adapter.updateMessageId(oldMessageId, newMessageId, state);
                    }
                }
            }
        };

        // Listens for five actions, and each one must match a branch in onReceive above.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("new_message");
        filter.addAction("read_message");
        filter.addAction("typing_message");
        filter.addAction("user_status_change");
        filter.addAction("send_pending_message");

        // Registered on the application context's LocalBroadcastManager. onDestroy unregisters
        // from the same instance, so only in-app broadcasts reach it.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(messageReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.log("ChatFragment onCreateView");
        // A null saved state means a fresh view; only then does onResume schedule the initial
        // cache and history load.
        needInitLoad = savedInstanceState == null;

        final View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // The order matters. Views must be bound before the RecyclerView setup, readArguments uses
        // the adapter and empty view in its group branch, and the data source needs the network id
        // that readArguments sets.
        bindViews(view);
        setupRecyclerView();

        readArguments();

        // Created before setUserInfo because the network 13 status path casts dialogSource and
        // fetches the thread address through it.
        dialogSource = DialogSource.create(networkId, getActivity().getApplicationContext());

        // Runs before the BundleCache lookup because it sets uid, which forms part of the key
        // written in onSaveInstanceState.
        setUserInfo();

        // takeBundle restores the paging state stored when this chat was last left, for example
        // before opening a wall post, under a key such as class name plus "_" plus the user id.
        final Bundle bundle = BundleCache.takeBundle(getClass().getSimpleName() + "_" + uid);
        if (bundle != null) {
            LogUtils.log("ChatFragment onCreateView1");
            hasMore = bundle.getBoolean("hasMore");
            offset = bundle.getLong("offset");
            savedListPosition = bundle.getInt("savedListPosition");
        } else {
            LogUtils.log("ChatFragment onCreateView2");
            // With nothing restored and offset 0, no saved position exists. That is treated as a
            // first load, so onResume also fetches network history.
            firstLoad = offset == 0 && savedListPosition == -1;
        }

        setupMessageBar();

        LogUtils.log("ChatFragment onCreateView " + dialog);
        // The keyboard helper keeps the message bar container as the bottom view it tracks while
        // the keyboard opens and closes.
        chatHelper.setBottomView(messageBarContainer);

        return view;
    }

    /**
     * Besides the framework bundle, the same state goes into BundleCache, because this fragment is
     * replaced rather than recreated when the user opens a wall post or another screen from here.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("hasMore", hasMore);
        outState.putLong("offset", offset);

        if (messagesList != null) {
            // Saves the last fully visible row, so on return appendMessages scrolls back to it
            // instead of to the bottom.
            savedListPosition = ((LinearLayoutManager) messagesList.getLayoutManager())
                    .findLastCompletelyVisibleItemPosition();
            outState.putInt("savedListPosition", savedListPosition);
            LogUtils.log("ChatFragment onSaveInstanceState savedListPosition=" + savedListPosition);
        }

        // The key must match the one read in onCreateView. If uid is still null both sides use the
        // same "null" suffix, so chats without a user share one slot.
        BundleCache.storeBundle(getClass().getSimpleName() + "_" + uid, outState);
    }

    /**
     * Builds and shows the message bar fragment into its container, enabling emoji always,
     * stickers only for networks 3 and 0, photos only for 3, and a counter only for 13.
     */
    private void setupMessageBar() {

        final MessageBarFragment.Builder builder = new MessageBarFragment.Builder();

        builder.setCanEmoji(true);
        builder.setCanStickers(networkId == 3 || networkId == 0);
        builder.setCanPhoto(networkId == 3);
        builder.setCanVideo(false);
        builder.setCanMap(false);
        builder.setWithCounter(networkId == 13);

        // The start message is removed after use, so a later view recreation does not put the same
        // text in the bar again.
        if (getArguments().containsKey("start_msg")) {
            builder.setText(getArguments().getString("start_msg"));
            getArguments().remove("start_msg");
        }

        // The bar is a separate fragment added through this fragment's manager; releaseMessageBar
        // removes it again when the view is destroyed.
        messageBar = builder.show(R.id.message_container, getFragmentManager());

        messageBar.setMessageBarListener(this);

        // Only the first pending attachment appears in the bar, marked local and titled by its
        // type. Its id is what onMessageEvent later matches to send the full pending list.
        if (pendingAttachments != null) {
            final Attachment first = pendingAttachments.get(0);
            final MessageBarAttachment barAttachment = new MessageBarAttachment();
            barAttachment.setLocal(true);
            barAttachment.setId(first.getAttId());
            barAttachment.setUrl(first.getPreview());
            barAttachment.setTitle(Attachment.getAttachTypeString(first.getType(), getActivity()));
            messageBar.addAttach(barAttachment);
        }

    }

    /**
     * The keys are checked in a fixed order: dialog, user, dialog_id, then need_create. A bundle
     * with several keys is read by the first branch that matches.
     */
    private void readArguments() {
        final Bundle bundle = getArguments();
        if (bundle.containsKey("dialog")) {
            setDialog((Dialog) bundle.getParcelable("dialog"));
        } else if (bundle.containsKey("user")) {
            user = bundle.getParcelable("user");
            networkId = user.getNetworkId();
            isGroup = false;
        } else if (bundle.containsKey("dialog_id")) {
            dialogId = bundle.getString("dialog_id");
            networkId = bundle.getInt("net_id");
            isGroup = bundle.getBoolean("is_group");
        } else if (bundle.containsKey("need_create")) {
            networkId = bundle.getInt("net_id");
            isGroup = bundle.getBoolean("is_group");
            needCreate = bundle.getBoolean("need_create");

            emptyView.setVisibility(View.VISIBLE);
            adapter.setHasMore(false);
        }
    }

    /**
     * Hides the header photo box until setUserInfo decides whether there is someone to show.
     */
    private void bindViews(View view) {
        messagesList = (RecyclerView) view.findViewById(R.id.messagesList);
        backgroundView = (ImageView) view.findViewById(R.id.ivBackground);
        messageBarContainer = (RelativeLayout) view.findViewById(R.id.llMessageBar);
        photoBox = (RelativeLayout) view.findViewById(R.id.photoBox);
        nameView = (TextView) view.findViewById(R.id.tvName);
        statusView = (TextView) view.findViewById(R.id.tvStatus);
        emptyView = (TextView) view.findViewById(R.id.tvEmptyText);

        photoBox.setVisibility(View.INVISIBLE);
    }

    private void setupRecyclerView() {
        // Exceptions thrown while laying out children are printed and then swallowed, so a failed
        // layout pass leaves the list as it was instead of crashing.
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        messagesList.setLayoutManager(manager);

        // Scrolling upward toward the oldest messages triggers onLoadMore with the listener's page
        // number, which is only logged.
        scrollListener = new EndlessScrollListener(manager, EndlessScrollListener.Direction.UPWARD) {
            @Override
            public void onLoadMore(int page) {
                LogUtils.log("ChatFragment onLoadMore " + page);
                ChatFragment.this.onLoadMore(page);
            }
        };

        messagesList.addOnScrollListener(scrollListener);

        adapter = new ChatListAdapter(getActivity());
        adapter.setItemListener(this);
        adapter.setAttachmentListener(new AttachInjector.AttachClickListener() {
            @Override
            public void onAttachClick(ArrayList<Attachment> attachs, int position, View v) {
                openAttachment(attachs, position, v);
            }
        });
        messagesList.setAdapter(adapter);
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        messagesList.addItemDecoration(headersDecor);
        // Sticky date headers are cached by the decoration, so every full data change clears them
        // and lets them be measured again.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
    }

    /**
     * Pages by the adapter's current message count rather than by page number, so messages added
     * while scrolling shift the next offset.
     */
    private void onLoadMore(int page) {
        final int count = adapter.getMessageCount();
        // Set before the cache read so its callback recomputes hasMore from the new result.
        loading = true;
        // Cache pages are 30 rows and history pages 60. For example, count 90 is 30 past 60, so
        // history is fetched from 90. Count 60 is 0 past 60, so only the cache is read. A message
        // sent or received meanwhile shifts the count, as 31 is 31 past 0.
        loadMessagesFromCache(count);
        // fetch network history when the count is 30 or more past a multiple of 60
        if (count % 60 >= 30) {
            loadHistory(count);
        }
    }

    /**
     * Fills the header from the best source available: a loaded dialog, the user the chat was
     * opened with, or the arguments of a group still to be created. It is called again from the
     * cache callback once a dialog arrives.
     */
    private void setUserInfo() {
        LogUtils.log("ChatFragment setUserInfo " + dialog);
        final ImageView userPhoto = (ImageView) photoBox.findViewById(R.id.ivPhoto);
        final ImageView iconView = (ImageView) photoBox.findViewById(R.id.ivIcon);
        final ImageView vipView = (ImageView) photoBox.findViewById(R.id.ivVip);

        photoBox.setVisibility(View.VISIBLE);

        if (dialog != null) {
            User user = null;
            if (dialog.isChat()) {
                User.bindGroupAvatar(networkId, userPhoto, iconView, vipView, null, null);
            } else {
                // For a one-to-one dialog, the other party is picked from the members using the
                // dialog's own user id, and it becomes this.user and uid.
                user = User.getFromUser(new ArrayList<>(dialog.getMembers()), dialog.getMyId());
                if (user != null) {
                    this.user = user;
                    uid = user.getUid();
                }
                User.bindAvatar(user, photoBox, userPhoto, iconView, vipView, null, null);
            }

            // Runs even when no other user was found; updateUserStatus then only acts for groups.
            updateUserStatus(user);

            String name = null;
            if (dialog.isChat()) {
                name = dialog.getNameChat();
                if (name == null || name.isEmpty())
                    name = Dialog.generateNameChat(new ArrayList<>(dialog.getMembers()));
            } else if (user != null) {
                name = user.getName();
            }

            // The dialog id is the last fallback for the title, after the chat name, the generated
            // member names, or the user's name.
            if (name == null || name.isEmpty()) name = dialog.getDialogId();

            nameView.setText(name);

            // Transition names built from the dialog id let a shared-element transition from the
            // calling screen match this header on API 21 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                photoBox.setTransitionName("photo_" + dialog.getDialogId());
                nameView.setTransitionName("name_" + dialog.getDialogId());
            }
        } else if (user != null) {
            uid = user.getUid();
            nameView.setText(user.getName());
            User.bindAvatar(user, photoBox, userPhoto, iconView, vipView, null, null);

            updateUserStatus(user);
        } else if (needCreate) {

            User.bindGroupAvatar(networkId, userPhoto, iconView, vipView, null, null);

            String title = getArguments().getString("title");
            if (title == null || title.isEmpty())
                title = buildMembersTitle(getArguments().<User>getParcelableArrayList("members"));

            nameView.setText(title);

            // A null user skips the one-to-one branch in updateUserStatus and leaves only the
            // group member count logic.
            updateUserStatus((User) null);
        } else {
            photoBox.setVisibility(View.INVISIBLE);
        }

        loadBackground();
    }

    /**
     * Joins first names with ", " and adds no separator after the last. For example, members A, B
     * and C give "A, B, C". A null list gives an empty string.
     */
    private String buildMembersTitle(ArrayList<User> members) {
        final StringBuilder builder = new StringBuilder();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                final User member = members.get(i);
                builder.append(member.getFirstName());
                if (members.size() != i + 1)
                    builder.append(", ");
            }
        }

        return builder.toString();
    }

    /**
     * The background is stored per dialog id, so a chat without an id yet gets whatever AppPrefs
     * returns for null; with no background the view is removed from layout.
     */
    private void loadBackground() {
        if (getActivity() == null) return;

        LogUtils.log("ChatScreen loadBackground1 " + dialogId);
        final Background background = AppPrefs.loadBackground(dialogId, getActivity().getApplicationContext());
        if (background != null) {
            LogUtils.log("ChatScreen loadBackground2");
            backgroundView.setVisibility(View.VISIBLE);
            background.loadInto(backgroundView, getActivity().getApplicationContext());
        } else {
            backgroundView.setVisibility(View.GONE);
        }
    }

    /**
     * Only a one-to-one chat with a known user or a group changes the status line; a one-to-one
     * chat with a null user leaves it as it is.
     */
    private void updateUserStatus(final User user) {
        if (!isGroup && user != null) {
            String status = "";
            LogUtils.log("ChatFragment setUserStatus " + user);
            // Online wins over every other case, including network 13, and also switches the
            // avatar ring to the online drawable.
            if (user.isOnline()) {
                statusView.setVisibility(View.VISIBLE);
                status = getString(R.string.status_online);
                statusView.setTextColor(getResources().getColor(R.color.myAccentColor));
                photoBox.setBackgroundResource(R.drawable.online_circle);
            } else if (user.getNetworkId() == 13) {
                if (dialogId != null) {
                    // The address is fetched only once per fragment; afterwards this returns
                    // before the final setText, so the address shown stays.
                    if (address != null) {
                        return;
                    } else {
                        LogUtils.log("ChatFragment setUserStatus2 ");
                        ((PhoneBookMessageManager) dialogSource).fetchAddressForThread(dialogId, new RequestCallback() {

                            @Override
                            public void onRequestSuccess(Object result) {
                                onAddressLoaded((String) result);
                            }

                            @Override
                            public void onRequestFailure(ServiceException exception) {

                            }

                            public void onAddressLoaded(String loadedAddress) {
                                if (getActivity() == null) return;

                                // The address is hidden when it is null or equal to the first
                                // name, so a contact whose name is just its number does not show
                                // it twice.
                                if (loadedAddress != null && !user.getFirstName().equals(loadedAddress)) {
                                    LogUtils.log("ChatFragment setUserStatus3 address=" + loadedAddress);
                                    address = loadedAddress;
                                    statusView.setText(loadedAddress);
                                    statusView.setVisibility(View.VISIBLE);
                                } else {
                                    LogUtils.log("ChatFragment setUserStatus4 ");
                                    statusView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } else if (user.getPhone() != null && !user.getFirstName().equals(user.getPhone())) {
                    LogUtils.log("ChatFragment setUserStatus5 ");
                    status = user.getPhone();
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    LogUtils.log("ChatFragment setUserStatus6 ");
                    statusView.setVisibility(View.GONE);
                }
            } else {
                statusView.setVisibility(View.VISIBLE);
                // Last seen is kept in seconds, so it is multiplied by 1000 for Date. Zero means
                // unknown and shows the plain offline text.
                if (user.getLastSeen() != 0) {
                    final Date lastSeen = new Date(user.getLastSeen() * 1000);
                    status = getString(R.string.last_seen) + " " + DateUtils.getInstance()
                            .formatRelativeDate(lastSeen, false, true, getActivity().getApplicationContext());
                } else {
                    status = getString(R.string.status_offline);
                }
                statusView.setTextColor(Color.LTGRAY);
                // When offline, a VIP user keeps a VIP ring around the photo and everyone else
                // gets a transparent background.
                if (user.isVip())
                    photoBox.setBackgroundResource(R.drawable.vip_circle);
                else
                    photoBox.setBackgroundColor(Color.TRANSPARENT);
            }

            statusView.setText(status);
        } else if (isGroup) {
            statusView.setVisibility(View.VISIBLE);
            int count = 0;
            // For a group being created, one is added for the current user. For example, 3 chosen
            // members give a count of 4.
            if (needCreate) {
                final List<User> users = getArguments().getParcelableArrayList("members");
                if (users != null)
                    count = users.size() + 1;
            } else if (dialog != null) {
                count = dialog.getMembers().size();
            }

            // The count shows only with a loaded dialog the user is still in. A group still being
            // created has no dialog, so its status line is hidden.
            if (count != 0 && dialog != null && dialog.isKicked() == 0) {
                statusView.setText(getResources().getQuantityString(R.plurals.members, count, count));
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repeated typing events reuse one handler, so savedStatus keeps the text from before the
     * first event, and every call pushes the timeout back by 5 seconds from that call.
     */
    protected void showTyping(String user) {
        // The status is saved only when no indicator is active. Otherwise a second event would
        // save the typing text itself as the status to restore.
        if (typingHandler == null) {
            savedStatus = statusView.getText().toString();
            statusView.setText(user + " " + getString(R.string.typing_message));

            typingHandler = new Handler() {
                @Override
                public void handleMessage(android.os.Message msg) {
                    super.handleMessage(msg);

                    statusView.setText(savedStatus);
                    typingHandler = null;
                }
            };
        }

        // Removing the pending message and posting a new one restarts the countdown. The header
        // reverts 5000 ms after the last typing event.
        typingHandler.removeMessages(0);
        typingHandler.sendEmptyMessageDelayed(0, 5000);
    }

    /**
     * Copies the identifying fields out of the dialog, so every later step can use dialogId,
     * networkId and isGroup without checking the dialog again.
     */
    private void setDialog(Dialog dialog) {
        this.dialog = dialog;
        dialogId = dialog.getDialogId();
        networkId = dialog.getNetworkId();
        isGroup = dialog.isChat();
    }

    /**
     * Read only by setupMessageBar in onCreateView, so it must be called before the view is
     * created for the attachment to appear in the bar.
     */
    public void setPendingAttachments(ArrayList<Attachment> pendingAttachments) {
        this.pendingAttachments = pendingAttachments;
    }

    /**
     * History is fetched in pages of 60, twice the cache page size used by loadMessagesFromCache.
     */
    private void loadHistory(final long offset) {
        loadMessages(60, offset);
    }

    /**
     * Each network path only fills the local cache. On success it sets loading and then calls
     * loadMessagesFromCache, which puts the rows in the list and recomputes hasMore.
     */
    private void loadMessages(final long count, final long offset) {
        if (getActivity() == null) return;
        // Clearing loading first means a cache read that runs before this fetch returns does not
        // recompute hasMore; only the success paths set it again.
        loading = false;
        this.offset = offset;
        // Network 8 has no fetch here; its cache callback forces loading and cacheLoaded itself,
        // so paging still ends correctly.
        if (networkId == 8) return;

        LogUtils.log("ChatFragment loadMessages " + offset);
        if (networkId == 13) {

            dialogSource.syncMessages(dialogId, uid, offset, count, false, new MessagesCallback() {
                @Override
                public void onDataLoaded(Collection<Message> messages, Collection<User> users, boolean hasMore) {
                    LogUtils.log("ChatFragment loadMessages onCompleteLoadMessages " + messages);
                    if (getActivity() == null) return;

                    // A null message collection counts as failure. An error toast is shown only
                    // for the first page, so failures while scrolling back stay silent.
                    if (messages != null) {
                        loading = true;
                        cacheLoaded = true;
                        loadMessagesFromCache(offset);
                    } else {
                        if (offset == 0) {
                            final String errorCode = ErrorFormatter.errorCode(networkId, 2, 6);
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.load_data_error) + errorCode, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        } else if (networkId == 1) {
            ContentRepository.getInstance(getActivity().getApplicationContext())
                    .execute(new MessagesSpiceRequest(networkId, dialogId, isGroup, offset, getActivity().getApplicationContext()),
                            "messages_" + dialogId, -1L,
                            new RequestListener<MessageResult>() {
                                @Override
                                public void onRequestFailure(SpiceException exception) {
                                    if (getActivity() == null) return;

                                    LogUtils.log("ChatFragment loadMessages Facebook onRequestFailure " + exception.getMessage());
                                    if (offset == 0) {
                                        final String errorCode = ErrorFormatter.errorCodeFromMessage(networkId, 2, exception.getLocalizedMessage());
                                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.connection_error) + errorCode, Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onRequestSuccess(MessageResult result) {
                                    loading = true;
                                    loadMessagesFromCache(offset);
                                }
                            });
        } else if (networkId == 0 || networkId == 3) {
            FlipsiWebSManager.getInstance(getActivity().getApplicationContext())
                    .execute(new MessageHistoryRequest(networkId, dialogId, uid, isGroup, count, offset, getActivity().getApplicationContext()),
                            "messages_" + dialogId, -1L,
                            new RequestCallback() {
                                @Override
                                public void onRequestSuccess(Object o) {
                                    onMessagesLoaded((MessageResult) o);
                                }

                                @Override
                                public void onRequestFailure(ServiceException exception) {
                                    if (getActivity() == null) return;

                                    if (offset == 0) {
                                        final String errorCode = ErrorFormatter.errorCodeFromMessage(networkId, 2, exception.getLocalizedMessage());
                                        // For the first page, error codes containing "109" or
                                        // "119" get no toast, while every other code is reported
                                        // with the connection error text.
                                        final boolean noServer = errorCode.contains("109") || errorCode.contains("119");

                                        if (!noServer)
                                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.connection_error) + errorCode, Toast.LENGTH_LONG).show();
                                    }
                                }

                                public void onMessagesLoaded(MessageResult result) {
                                    loading = true;
                                    cacheLoaded = true;
                                    LogUtils.log("ChatFragment loadMessages onRequestSuccess");
                                    loadMessagesFromCache(offset);
                                }
                            });
        }

    }

    /**
     * Only a result code of 0 changes the list; any other code, or a null result, leaves the list
     * and empty view as they were.
     */
    protected void showMessages(MessageResult result) {

        LogUtils.log("ChatFragment setResultToList1");

        if (getActivity() == null) return;

        if (result != null) {
            final int resultCode = result.getResultCode();
            LogUtils.log("ChatFragment setResultToList2 " + resultCode);
            if (resultCode == 0) {
                final Collection<Message> collection = result.getMessages();
                // A non-empty page is merged into the adapter; an empty one shows the empty view
                // even if earlier pages are already in the list.
                if (collection.size() > 0) {
                    ArrayList<Message> messages = new ArrayList<>(collection);
                    LogUtils.log("ChatFragment setResultToList3 " + messages.size());
                    appendMessages(messages);

                    // The scroll listener's loading flag is set exactly when hasMore is false, so
                    // it follows whether paging has run out.
                    scrollListener.setLoading(!hasMore);

                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Keeps the visible row steady while older rows are merged in above it, or returns to a
     * position saved before the fragment was left.
     */
    private void appendMessages(ArrayList<Message> messages) {
        int position;
        // A restored position is used once and then cleared, so later pages fall back to keeping
        // the current row in view.
        if (savedListPosition != -1) {
            position = savedListPosition;
            savedListPosition = -1;
            adapter.upsertMessages(messages);
        } else {
            // Shifts the anchor by the number of rows added. For example, last visible 10 with
            // size growing from 40 to 70 scrolls to 40, the same message.
            position = ((LinearLayoutManager) messagesList.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            final int oldSize = adapter.getItemCount();
            adapter.upsertMessages(messages);
            position += adapter.getItemCount() - oldSize;
        }

        messagesList.scrollToPosition(position);
    }

    /**
     * Reads up to 30 cached rows starting at offset and applies them to the header, the paging
     * state and the list. Every other load path ends here.
     */
    protected void loadMessagesFromCache(final long offset) {
        if (getActivity() == null) return;

        this.offset = offset;
        // The count of 30 is fixed here, while loadHistory asks the network for 60; onLoadMore's
        // page arithmetic relies on both sizes.
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).getMessagesFromCache(dialogId, uid, offset, 30L, networkId,
                new RequestCallback() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onCacheResult((MessageResult) result);
                    }

                    @Override
                    public void onRequestFailure(ServiceException exception) {
                        LogUtils.log("ChatFragment loadMessagesFromCache onRequestFailure " + exception);
                    }

                    protected void onCacheResult(MessageResult result) {
                        LogUtils.log("ChatFragment loadMessagesFromCache onRequestSuccess1 " + offset);
                        if (getActivity() == null) return;

                        // Dismisses the progress dialog that createGroupChat opened, since its
                        // success leads here through saveDialog and loadHistory.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        if (result != null) {

                            // The cached result decides the dialog id and dialog, replacing
                            // whatever the arguments or an earlier send set.
                            dialogId = result.getWithId();
                            dialog = result.getDialog();

                            LogUtils.log("ChatFragment loadMessagesFromCache onRequestSuccess2 " + dialog);

                            final ArrayList<Message> messages = new ArrayList<>();
                            if (result.getMessages() != null) {
                                LogUtils.log("ChatFragment loadMessagesFromCache onRequestSuccess3 ");
                                messages.addAll(result.getMessages());
                            }

                            final ArrayList<User> users = new ArrayList<>();
                            // Member data updates the group flag and redraws the header, which is
                            // how a chat opened by id alone gets its name and avatar.
                            if (dialog != null && dialog.getMembers() != null) {
                                users.addAll(dialog.getMembers());
                                isGroup = dialog.isChat();

                                setUserInfo();
                            }

                            // Network 8 has no network fetch to set loading, so every cache read
                            // for it recomputes hasMore.
                            if (networkId == 8)
                                loading = true;

                            if (loading) {
                                loading = false;
                                final int resultCount = messages.size();
                                // The cache read returns every row from the newest, offset
                                // included. For example, offset 30 gives 60 rows, and against a
                                // total of 100, 60 < 100, so there is more to load.
                                hasMore = resultCount < result.getTotalCount();
                                adapter.setHasMore(hasMore);
                            }

                            adapter.setUsers(users);

                            showMessages(result);
                            markMessagesRead();
                        } else {
                            if (networkId == 8)
                                cacheLoaded = true;

                            if (cacheLoaded) {
                                emptyView.setVisibility(View.VISIBLE);
                                hasMore = false;
                                adapter.setHasMore(hasMore);
                            }

                            // The empty view finally depends only on whether the adapter holds
                            // messages, which overrides the earlier setVisibility whenever
                            // messages are already shown.
                            emptyView.setVisibility(adapter.getMessageCount() > 0 ? View.GONE : View.VISIBLE);

                            LogUtils.log("ChatFragment loadMessagesFromCache onRequestSuccess4 ");
                        }
                    }
                });
    }

    /**
     * Fills in the fields every outgoing message needs and hands it on. Without an account for
     * this network, a toast is shown and nothing is added to the list.
     */
    private void sendMessage(Message message) {
        final Account acc = AccountStorage.getInstance(getActivity()).getAccountByNetId(networkId);
        if (acc == null) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.error_send_account_null, Toast.LENGTH_LONG).show();
            return;
        }

        // The temporary id rounds the current time down to whole seconds. For example, 12345678 ms
        // gives NO_ID_12345000, so two messages in the same second share an id until the server
        // replaces it.
        message.setId("NO_ID_" + System.currentTimeMillis() / 1000 * 1000);
        message.setNetworkId(networkId);
        message.setAccId(acc.getAccId());
        message.setState(Message.STATE_SENDING);
        // Before a dialog id is known, the message is filed under "user" plus the other user's id.
        message.setDialogId(dialogId != null ? dialogId : "user" + uid);
        message.setGroupChat(isGroup);
        message.setCreateTime(System.currentTimeMillis() / 1000);
        // The sender is this device's user as reported by the data source, which also lets the
        // status receiver skip that user's own status events.
        message.setFromId(dialogSource.getMyUid());
        message.setOutbox(true);

        sendMessageToNetwork(message);
    }

    /**
     * The message is shown immediately in its sending state and the list jumps to the bottom,
     * before the network result is known.
     */
    private void sendMessageToNetwork(final Message message) {
        LogUtils.log("ChatFragment sendMessage " + dialogId);
        emptyView.setVisibility(View.GONE);
        adapter.addMessage(message);
        messagesList.scrollToPosition(adapter.getItemCount() - 1);

        // Resetting the offset makes the next cache re-read start from the newest rows, where the
        // new message sits.
        offset = 0;

        // Network 13 is sent even with no connection. Every other network marks the message
        // pending with state 1, which queues it as a no-connection failure.
        if (networkId != 13 && !AppUtils.isNetworkAvailable(getActivity())) {
            updateMessageState(message, 1);
        } else {
            dialogSource.sendMessage(message, new RequestCallback() {

                @Override
                public void onRequestSuccess(Object o) {
                    onSendResult((MessageSendResult) o);
                }

                @Override
                public void onRequestFailure(ServiceException exception) {
                    LogUtils.log("ChatFragment sendMessage onRequestFailure " + exception);

                    FlurryAgent.onError("Chat_Error", "error send message to " + networkId + ". " + exception.getLocalizedMessage(), exception);

                    updateMessageState(message, 2);
                }

                // Replaces the temporary id and dialog id with the server's values, then rebuilds
                // attachment ids, which for stickers, wall posts and forwards embed the message
                // id.
                protected void onSendResult(MessageSendResult result) {
                    LogUtils.log("ChatFragment sendMessage onRequestSuccess ");
                    message.setId(result.getMessageId());
                    dialogId = result.getDialogId();
                    message.setDialogId(dialogId);
                    // Only the first attachment's type is checked. For a forward every attachment
                    // is renamed as its forwarded id plus "_" plus the message id; for a sticker
                    // or wall post only the first is renamed.
                    if (message.getAttachs() != null && message.getAttachs().size() > 0) {
                        final ArrayList<Attachment> attachs = new ArrayList<>(message.getAttachs());
                        final Attachment first = attachs.get(0);
                        if (first.getType() == Attachment.TYPE_FLIPSI_STICKER)
                            first.setAttId(first.getSticker().getSid() + "_" + message.getId());
                        else if (first.getType() == Attachment.TYPE_WALL)
                            first.setAttId(first.getWallPost().getWpid() + "_" + message.getId());
                        else if (first.getType() == Attachment.TYPE_FWD) {
                            for (Attachment attachment : attachs) {
                                attachment.setAttId(attachment.getFwdMsg().getFmId() + "_" + message.getId());
                            }
                        }

                        message.setAttachs(attachs);
                    }

                    updateMessageState(message, 0);

                    // Sending into a dialog the user had been kicked from clears that flag both
                    // locally and in storage.
                    if (dialog != null && dialog.isKicked() == 1) {
                        dialog.setKicked(0);
                        FlipsiWebSManager.getInstance(FlipsApp.getAppContext()).setDialogKicked(dialogId, networkId, false);
                    }

                    messagesList.smoothScrollToPosition(adapter.getItemCount() - 1);

                    Map<String, String> articleParams = new HashMap<>();

                    articleParams.put("networkId", String.valueOf(message.getNetworkId()));
                    FlurryAgent.logEvent("Send message", articleParams);
                }

            });


            FeedbackManager.playFeedback(getActivity().getApplicationContext(), R.raw.msg_out);
        }
    }

    /**
     * Codes: 0 is delivered, 1 is pending after no connection, 2 is pending after a send error,
     * and 3 is an error. Codes 1 and 2 give the same state and differ only in the reason stored
     * with the pending queue.
     */
    protected void updateMessageState(final Message msg, final int state) {
        switch (state) {
            case 0:
                msg.setState(Message.STATE_DELIVERED);
                break;
            case 1:
                msg.setState(Message.STATE_PENDING);
                break;
            case 2:
                msg.setState(Message.STATE_PENDING);
                break;
            case 3:
                msg.setState(Message.STATE_ERROR);
                break;
        }

        LogUtils.log("ChatFragment addMessageToCache " + msg);

        // The adapter is updated before the cache write, so the new state shows without waiting
        // for storage.
        adapter.upsertMessage(msg);
        FlipsiWebSManager.getInstance(FlipsApp.getAppContext()).addMessageToCache(msg, new Handler.Callback() {

            @Override
            public boolean handleMessage(android.os.Message result) {

                // A cache callback with what == 1 continues through sendMessageToDialogs. Any
                // other value queues pending messages directly.
                if (result.what == 1) {
                    sendMessageToDialogs(msg, state);
                } else {
                    if (state == 1 || state == 2) {
                        PendingMessagesManager.getInstance(FlipsApp.getAppContext()).addMessageToPending(msg,
                                (state == 1 ? PendingMessagesManager.SendError.NO_CONNECTION
                                        : PendingMessagesManager.SendError.ERROR));
                    }

                }
                return false;
            }
        });
    }

    /**
     * Recipients are all dialog members when the dialog is known, otherwise the single chat user.
     * With neither available the list passed on is null.
     */
    private void sendMessageToDialogs(final Message msg, final int state) {
        ArrayList<String> users = null;
        if (dialog != null && dialog.getMembers() != null) {
            users = new ArrayList<>();
            for (User user : dialog.getMembers()) {
                users.add(user.getUid());
            }
        } else if (uid != null) {
            users = new ArrayList<>();
            users.add(uid);
        }

        dialogSource.sendMessageWithFiles(msg, users, new DialogsCallback() {
            @Override
            public void onDialogsLoaded(List<Dialog> dialogs) {
                // Saves the first returned dialog, then re-reads the cache and, for pending
                // states, queues the message for a later retry.
                FlipsiWebSManager.getInstance(FlipsApp.getAppContext()).saveObject(dialogs.get(0), Dialog.class, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(android.os.Message result) {

                        if (state == 1 || state == 2) {
                            PendingMessagesManager.getInstance(FlipsApp.getAppContext()).addMessageToPending(msg,
                                    (state == 1 ? PendingMessagesManager.SendError.NO_CONNECTION
                                            : PendingMessagesManager.SendError.ERROR));
                        }

                        loadMessagesFromCache(offset);
                        // A sent message that started its dialog leaves the dialog with no history
                        // in the cache; it is loaded as after createGroupChat, so answers show here.
                        if (state == 0) loadHistory(0);
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Runs only while a chat screen is in the foreground, a dialog id exists, and the unreadable
     * preference is off. The data source is given the dialog id.
     */
    private void markMessagesRead() {
        if (resumed && dialogId != null && !AppPrefs.isUnreadable(getActivity())) {
            LogUtils.log("ChatFragment markMessagesRead");
            dialogSource.search(dialogId);
        }
    }

    /**
     * Handles a tap on one attachment of a message. The whole attachment list is passed along so
     * photo and audio viewers can move between siblings.
     */
    private void openAttachment(final ArrayList<Attachment> attachs, int position, View v) {
        LogUtils.log("ChatFragment openAttach ");
        final Attachment clicked = attachs.get(position);
        switch (clicked.getType()) {
            case Attachment.TYPE_PHOTO:

                // The viewer gets one photo per attachment in the message, opened at the tapped
                // position.
                final ArrayList<Photo> photos = new ArrayList<>();
                for (Attachment attachment : attachs) {
                    photos.add(attachment.getPhoto());
                }

                Photo.openPhoto(position, v, photos, getActivity());

                break;
            case Attachment.TYPE_DOC:
                final Document doc = clicked.getDoc();
                // GIF documents open in their own activity, other image extensions open in the
                // photo viewer as a single photo, and everything else goes to the system for its
                // URL.
                if (doc.getExt().equals("gif")) {
                    final Intent intent = new Intent(getActivity(), GifActivity.class);
                    intent.putExtra("gifUrl", doc.getFileUrl());
                    startActivity(intent);
                } else if (ImageUtils.isImageFile("file." + doc.getExt())) {
                    final ArrayList<Photo> photosDoc = new ArrayList<>();
                    final Photo photo = new Photo();
                    photo.setPid(doc.getDid());
                    photo.setImage_m(doc.getFileUrl());
                    photosDoc.add(photo);

                    Photo.openPhoto(0, (ImageView) v.findViewById(R.id.iv_thumb), photosDoc, getActivity());
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(doc.getFileUrl())));
                }
                break;
            case Attachment.TYPE_VIDEO:
                Video.openVideo(clicked.getVideo(), getActivity());
                break;
            case Attachment.TYPE_AUDIO:

                final ArrayList<Audio> audios = new ArrayList<>();
                for (Attachment attachment : attachs) {
                    audios.add(attachment.getAudio());
                }

                Audio.playAudio(position, audios, getActivity());

                break;
            case Attachment.TYPE_LINK:
                final Link link = clicked.getLink();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
                startActivity(intent);
                break;
            case Attachment.TYPE_WALL:
                final WallPostScreen wallPost = WallPostScreen.newInstanceForWall(clicked.getWallPost().getBaseId(), false);

                getFragmentManager().beginTransaction().replace(R.id.container, wallPost, "WallPostScreen")
                        .addToBackStack(null).commit();

                // Writes the paging state and scroll position into BundleCache before the fragment
                // is replaced, so onCreateView can restore them when the user comes back.
                onSaveInstanceState(new Bundle());

                break;
            default:
                break;
        }
    }

    /**
     * Visibility is adjusted right after inflating, so the menu matches the current selection
     * state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.chat_menu, menu);

        updateSelectionMenu();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_forward:
                // The selection is copied first, so the forward screen gets its own list of the
                // selected messages.
                forwardMessages(new ArrayList<>(adapter.getSelectedMessages()));
                result = true;
                break;
            case R.id.action_copy:
                // Copy uses the first selected message; updateSelectionMenu shows this action only
                // when exactly one message with text is selected.
                copyMessageText(adapter.getSelectedMessages().get(0));
                adapter.clearSelection();
                result = true;
                break;
            case R.id.action_delete:
                // The selection is copied before clearSelection runs, so the delete request keeps
                // its list whatever clearing does to the adapter's.
                deleteMessages(new ArrayList<>(adapter.getSelectedMessages()));
                adapter.clearSelection();
                result = true;
                break;
            case R.id.action_edit_group:
                // A group not yet created has nothing to manage, so the user is told to send a
                // first message instead.
                if (!needCreate) {
                    openManageGroup();
                } else {
                    Toast.makeText(getActivity(), R.string.write_first_message, Toast.LENGTH_SHORT).show();
                }
                result = true;
                break;
            case R.id.action_set_background:
                getFragmentManager().beginTransaction().replace(R.id.container,
                        ChooseBackgroundFragment.newInstance(dialogId), "BackgroundChooseFragment").addToBackStack(null).commitAllowingStateLoss();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void openManageGroup() {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, ManageGroupFragment.newInstance(dialog), "ManageGroupFragment")
                .addToBackStack(null).commit();
    }

    @Override
    public void onDestroyView() {
        releaseMessageBar();

        super.onDestroyView();
    }

    /**
     * The listener is detached first, so no bar events reach this fragment while its view is gone.
     * Removal uses state-loss commit because this can run after state is saved.
     */
    private void releaseMessageBar() {
        if (messageBar != null) {
            messageBar.setMessageBarListener(null);
            // isDestroyed exists only from API 17, so on older versions the bar fragment is not
            // removed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !getActivity().isDestroyed())
                getFragmentManager().beginTransaction().remove(messageBar).commitAllowingStateLoss();
            messageBar = null;
        }
    }

    /**
     * Unregisters from the same application-context LocalBroadcastManager used in
     * registerMessageReceiver and releases the keyboard helper.
     */
    @Override
    public void onDestroy() {
        if (messageReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }

        chatHelper.onDestroy();

        typingHandler = null;

        super.onDestroy();

        // Hands the fragment to the leak watcher after destruction, which reports it if it is not
        // garbage collected.
        final RefWatcher ref = FlipsApp.getRefWatcher(getActivity());
        if (ref != null) {
            ref.watch(this);
        }
    }

    @Override
    protected int getTitleResId() {
        return -1;
    }

    @Override
    protected boolean hasFab() {
        LogUtils.log("ChatFragment showFABOnResume ");
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return true;
    }

    /**
     * On a fresh view, not a group still being created, the first load runs after a 200 ms delay.
     * It sets loading so the cache read recomputes hasMore, then fetches history only on a first
     * load.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        LogUtils.log("ChatFragment onResume " + needInitLoad);
        if (needInitLoad && !needCreate) {
            needInitLoad = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loading = true;
                    loadMessagesFromCache(offset);
                    if (firstLoad) {
                        loadHistory(offset);
                    }
                }
            }, 200);
        }

        chatHelper.attach();

        // Every return to the foreground runs markMessagesRead again for messages that arrived in
        // the background.
        if (adapter != null)
            markMessagesRead();
    }

    /**
     * Clearing the shared flag stops markMessagesRead while no chat is visible and lets other
     * screens see that through updateDrawer.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        chatHelper.detach();

        KeyboardAwareScroller.hideKeyboard(getActivity());
    }

    /**
     * Reapplies the toolbar title and color for the current selection state whenever the base
     * class sets up its views.
     */
    @Override
    protected void setupViews() {
        super.setupViews();

        updateSelectionBar();
    }

    /**
     * Turns a message bar event into an outgoing message. The search, store, group-creation,
     * image-query and remove-attachment paths return early, and only sticker and normal message
     * events reach sendMessage.
     */
    @Override public void onMessageEvent(MessageBarData mbd) {

        LogUtils.log("ChatFragment onMessageBarEvent " + mbd.getAction());

        final Message message = new Message();
        switch (mbd.getAction()) {
            case STICKER:
                // A group that does not exist yet can only be created by a text message, so
                // stickers are refused.
                if (needCreate) {
                    Toast.makeText(getActivity(), R.string.write_first_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                final Sticker sticker = mbd.getSticker();

                Map<String, String> articleParams = new HashMap<>();

                articleParams.put("sticker", sticker.getPath());
                articleParams.put("stickerId", sticker.getName());
                FlurryAgent.logEvent("Send STICKER", articleParams);

                final ArrayList<Attachment> attachs = new ArrayList<>();
                final Attachment attachment = new Attachment();
                attachment.setNetId(networkId);
                // Network 0 sends stickers as sticker attachments keyed by the sticker name. Other
                // networks upload the sticker image as a photo marked as a sticker, sized from the
                // local file.
                if (networkId == 0) {
                    attachment.setType(Attachment.TYPE_FLIPSI_STICKER);
                    final com.cydeno.flipsi.objects.Sticker vkSticker = new com.cydeno.flipsi.objects.Sticker();
                    vkSticker.setNetworkId(0);
                    vkSticker.setSid(sticker.getName());
                    vkSticker.setImage_file(sticker.getPath());
                    vkSticker.setWidth(sticker.getId());
                    vkSticker.setHeight(sticker.getPosition());
                    attachment.setSticker(vkSticker);
                    attachment.setAttId(vkSticker.getSid());
                } else {
                    attachment.setType(Attachment.TYPE_PHOTO);
                    final Photo photo = new Photo();
                    photo.setNetworkId(networkId);
                    String pid = "NO_ID_" + System.currentTimeMillis() / 1000 * 1000;
                    photo.setPid(pid);
                    attachment.setAttId(pid);
                    attachment.setPhoto(photo);
                    final File file = new File(sticker.getPath());
                    photo.setAttachFile(file);
                    photo.setIsSticker(true);
                    final int[] imageSize = ImageUtils.getImageSize(file.getAbsolutePath());
                    photo.setWidth(imageSize[0]);
                    photo.setHeight(imageSize[1]);
                }

                attachs.add(attachment);

                message.setAttachs(attachs);

                break;
            case SEARCH:

                openPhotoPicker(null);

                return;
            case STORE:
                ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.STORE, getFragmentManager());
                return;
            case MESSAGE:
                String text = mbd.getText();
                // For a group still to be created, the first text creates the chat on the server
                // and is not sent through sendMessage.
                if (needCreate) {
                    if (text != null)
                        createGroupChat(text);
                    else
                        Toast.makeText(getActivity(), R.string.write_first_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Text starting with "///img " opens the image search with the rest as its query.
                // For example, "///img cats" searches for "cats".
                if (text != null && text.startsWith("///img ")) {
                    openPhotoPicker(text.substring(7, text.length()));
                    return;
                }

                // The local offset makes each attachment's temporary id unique within the same
                // second. For example, three images at 12345000 get NO_ID_12345000, 12345001 and
                // 12345002.
                long offset = 0;
                if (mbd.getAttachments() != null) {
                    final ArrayList<Attachment> attachments = new ArrayList<>();
                    for (MessageBarAttachment barAttachment : mbd.getAttachments()) {
                        // The bar attachment carrying the first pending attachment's id expands
                        // into the whole pending list.
                        if (pendingAttachments != null && barAttachment.getId().equals(pendingAttachments.get(0).getAttId())) {
                            attachments.addAll(pendingAttachments);
                        } else {
                            final Attachment newAttachment = new Attachment();
                            newAttachment.setNetId(networkId);
                            // Only image attachments are converted; other bar attachment types are
                            // left out of the message.
                            switch (barAttachment.getType()) {
                                case IMAGE:
                                    newAttachment.setType(Attachment.TYPE_PHOTO);
                                    final Photo photo = new Photo();
                                    photo.setNetworkId(networkId);
                                    String pid = "NO_ID_" + (System.currentTimeMillis() / 1000 * 1000 + offset);
                                    photo.setPid(pid);
                                    newAttachment.setAttId(pid);
                                    final int[] imageSize = ImageUtils.getImageSize(barAttachment.getFile().getAbsolutePath());
                                    photo.setAttachFile(barAttachment.getFile());
                                    photo.setWidth(imageSize[0]);
                                    photo.setHeight(imageSize[1]);
                                    newAttachment.setPhoto(photo);
                                    attachments.add(newAttachment);
                                    break;
                            }
                        }

                        // Incremented for every bar attachment, including the pending one, so ids
                        // may skip numbers but never repeat.
                        offset++;
                    }

                    message.setAttachs(attachments);
                    // Pending attachments are used once; after this send the bar no longer maps to
                    // them.
                    pendingAttachments = null;
                }

                message.setBody(text);
                break;
            // Dropping the bar attachment that stands for the pending list discards the whole
            // list, so it is not sent later.
            case REMOVE_ATTACH:
                for (MessageBarAttachment barAttachment : mbd.getAttachments()) {
                    if (pendingAttachments != null && barAttachment.getId().equals(pendingAttachments.get(0).getAttId())) {
                        pendingAttachments = null;
                        break;
                    }
                }
                return;
        }

        sendMessage(message);
    }

    /**
     * Sends member ids, title and the first text in one request. A progress dialog blocks the
     * screen until the cache read after saving dismisses it or the request fails.
     */
    protected void createGroupChat(String text) {
        final ArrayList<User> members = getArguments().getParcelableArrayList("members");

        if (members != null) {
            final ArrayList<String> ids = new ArrayList<>();
            for (User user : members) {
                ids.add(user.getUid());
            }
            final String title = getArguments().getString("title");

            progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.getting_info), true);
            FlipsiWebSManager.getInstance(getActivity())
                    .execute(new ChatCreateRequest(ids, title, text, networkId, getActivity()), new RequestCallback() {
                        @Override
                        public void onRequestSuccess(Object o) {
                            onChatCreated((Result) o);
                        }

                        @Override
                        public void onRequestFailure(ServiceException exception) {
                            if (getActivity() == null) return;

                            progressDialog.dismiss();
                            LogUtils.log("ChatFragment createGroupChat onRequestFailure " + exception);

                            Toast.makeText(getActivity().getApplicationContext(), R.string.error_chat, Toast.LENGTH_LONG).show();
                        }

                        // The result is parsed as JSON with dialogId and messageId fields. A local
                        // dialog and its first message are built from them and saved, and saving
                        // leads to a history load.
                        protected void onChatCreated(Result result) {
                            final JsonObject object = new JsonParser().parse(result.getResult()).getAsJsonObject();
                            dialogId = object.get("dialogId").getAsString();
                            final String id = object.get("messageId").getAsString();

                            LogUtils.log("ChatFragment createGroupChat onRequestSuccess " + result.getResult());

                            // Removing the argument as well as the field means a recreated view no
                            // longer treats this chat as not yet created.
                            getArguments().remove("need_create");
                            needCreate = false;

                            final Account account = AccountStorage.getInstance(getActivity()).getAccountByNetId(networkId);
                            final Message message = new Message();
                            message.setBody(text);
                            message.setState(Message.STATE_DELIVERED);
                            message.setFromId(account.getUid());
                            message.setGroupChat(true);
                            message.setId(id);
                            message.setNetworkId(networkId);
                            message.setAccId(account.getAccId());
                            message.setOutbox(true);
                            message.setDialogId(dialogId);
                            message.setCreateTime(System.currentTimeMillis() / 1000);

                            final Dialog dialog = new Dialog();
                            dialog.setChat(true);
                            dialog.setDialogId(dialogId);
                            dialog.setLastMessage(message);
                            dialog.setLastMessageDate(message.getCreateTime());
                            dialog.setMembers(members);
                            // Member ids are joined with commas and no trailing comma. For
                            // example, ids a, b and c give "a,b,c".
                            final StringBuilder ids = new StringBuilder();
                            for (int i = 0; i < members.size(); i++) {
                                ids.append(members.get(i).getUid());
                                if (i != members.size() - 1) ids.append(",");
                            }
                            dialog.setUsersIds(ids.toString());
                            dialog.setMyId(account.getUid());
                            dialog.setNameChat(title);
                            dialog.setNetworkId(networkId);
                            dialog.setAccId(account.getAccId());

                            saveDialog(dialog);
                        }
                    });
        }
    }

    /**
     * Writes the dialog on a background thread. History from offset 0 is loaded after the write
     * attempt, whether or not it succeeded.
     */
    protected void saveDialog(final Dialog dialog) {
        final FlipsiWebSManager webSManager = FlipsiWebSManager.getInstance(getActivity());
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Integer result;
                try {
                    webSManager.getDbHelper().getDao(Dialog.class)
                            .createOrUpdate(dialog);
                    result = 1;
                } catch (SQLException e) {
                    e.printStackTrace();
                    result = 0;
                }


                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                loadHistory(0);
            }

        }.execute();
    }

    /**
     * Starts an image search and sends the chosen picture as a new message. A null photo sends
     * nothing.
     */
    private void openPhotoPicker(String query) {
        photoPicker = new SearchImageManager(this);
        final boolean score = networkId == 3;
        photoPicker.search(query, score, new SearchImageManager.ImageSelectionListener() {
            @Override
            public void onImageSelected(Photo photo) {
                // The picker is released before anything else, so onActivityResult stops
                // forwarding results to it.
                photoPicker.detach();
                photoPicker = null;
                if (photo != null) {
                    final Message message = new Message();

                    // Network 3 receives the picture as a photo attachment with a temporary id.
                    // Other networks get a text body that starts with "///imgRes " followed by the
                    // image URL.
                    if (networkId == 3) {

                        final ArrayList<Attachment> attachments = new ArrayList<>();
                        final Attachment attachment = new Attachment();
                        attachment.setNetId(networkId);
                        attachment.setType(Attachment.TYPE_PHOTO);
                        photo.setNetworkId(networkId);
                        String pid = "NO_ID_" + System.currentTimeMillis() / 1000 * 1000;
                        photo.setPid(pid);
                        attachment.setAttId(pid);
                        attachment.setPhoto(photo);
                        attachments.add(attachment);
                        message.setAttachs(attachments);
                    } else {
                        message.setBody("///imgRes " + photo.getImage_m());
                    }

                    sendMessage(message);
                }
            }
        });
    }

    /**
     * The picker launches activities from this fragment, so their results are passed to it while
     * it is active.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (photoPicker != null) {
            photoPicker.onActivityResult(requestCode, resultCode, data);
        }

        LogUtils.log("ChatFragment onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bottom padding follows the message bar height so the last rows stay above it. The list
     * scrolls to the end only when it was already within about two rows of the bottom.
     */
    @Override
    public void onBottomHeightChanged(int height) {
        LogUtils.log("ChatFragment onMessageBarSizeChanged " + height);
        final int lastPosition = ((LinearLayoutManager) messagesList.getLayoutManager())
                .findLastCompletelyVisibleItemPosition();
        LogUtils.log("ChatFragment onMessageBarSizeChanged lastPosition=" + lastPosition + " size=" + adapter.getMessageCount());

        messagesList.setPadding(0, messagesList.getPaddingTop(), 0, height);

        // For example, with 50 messages and the last fully visible row at 48, 48 + 2 >= 50 holds,
        // so it scrolls.
        if (lastPosition + 2 >= adapter.getMessageCount())
            messagesList.smoothScrollToPosition(adapter.getItemCount());
    }

    @Override
    public void onPacketListRequested(SmileBarFragment.PacketsLoadedListener listener) {
        LogUtils.log("ChatFragment getPacketList ");
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).getStickerProducts(listener);
    }

    /**
     * The packet id arrives as a string and is parsed as an integer; a non-numeric id would throw
     * NumberFormatException.
     */
    @Override
    public void onStickerPacketSelected(String packetId, StickerFragment.StickersCallback listener) {
        LogUtils.log("ChatFragment getStickerList " + packetId);
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext())
                .getStickers(Integer.valueOf(packetId), listener);
    }

    /**
     * Reports whether any chat fragment is currently resumed, through the static flag shared by
     * all instances.
     */
    public static boolean updateDrawer() {
        return resumed;
    }

    /**
     * Outside selection mode a tap opens the per-message menu; inside it, the tap toggles that
     * message's selection.
     */
    @Override
    public void onItemClick(Message message, View view) {
        if (!selectionMode) {
            showMessageMenu(message);
        } else {
            adapter.toggleSelection(message);
        }
    }

    /**
     * Long-press starts selection mode and attaches the selection listener. Further long-presses
     * during selection are ignored.
     */
    @Override
    public void onItemLongClick(Message message, View view) {
        LogUtils.log("ChatFragment onMessageLongClick " + message.getId());

        if (!selectionMode) {
            selectionMode = true;
            adapter.setSelectionListener(this);
            adapter.toggleSelection(message);
        }
    }

    /**
     * Labels and actions are built in parallel lists, so the tapped index picks the matching
     * action. Copy appears only for non-empty text, and forward and delete only where the network
     * allows them.
     */
    private void showMessageMenu(final Message message) {
        final List<String> strings = new ArrayList<>();
        final List<Integer> actions = new ArrayList<>();

        if (message.getBody() != null && !message.getBody().isEmpty()) {
            strings.add(getString(R.string.copy_text));
            actions.add(R.id.action_copy);
        }

        if (Ability.forwardMessage(message.getNetworkId())) {
            strings.add(getString(R.string.forward_msg));
            actions.add(R.id.action_forward);
        }

        if (Ability.deleteMessage(message.getNetworkId())) {
            strings.add(getString(R.string.btn_del));
            actions.add(R.id.action_delete);
        }

        new AlertDialog.Builder(getActivity()).setItems(strings.toArray(new String[strings.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (actions.get(which)) {
                    case R.id.action_delete:
                        final ArrayList<Message> del = new ArrayList<>();
                        del.add(message);
                        deleteMessages(del);
                        break;
                    case R.id.action_forward:
                        final ArrayList<Message> fwd = new ArrayList<>();
                        fwd.add(message);
                        forwardMessages(fwd);
                        break;
                    case R.id.action_copy:
                        copyMessageText(message);
                        break;
                    default:
                }
            }
        }).show();
    }

    /**
     * Copies the body as plain text; with a null body the clip holds null text.
     */
    private void copyMessageText(Message message) {
        final String text = message.getBody();
        final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText("message text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Wraps each message as a forward attachment that carries its body, attachments, sender and
     * time, then opens the target picker for this chat's network.
     */
    private void forwardMessages(List<Message> messages) {
        final ArrayList<Attachment> attachments = new ArrayList<>();

        for (Message message : messages) {
            // The forward id joins sender and creation time, for example "42_1000". Two messages
            // from one sender in the same second would get the same id.
            String baseId = message.getFromId() + "_" + message.getCreateTime();
            final Attachment attach = new Attachment();
            attach.setType(Attachment.TYPE_FWD);
            attach.setNetId(message.getNetworkId());
            attach.setAttId(baseId);
            final FwdMessage fwdMessage = new FwdMessage();
            fwdMessage.setAttachs(message.getAttachs());
            fwdMessage.setFromId(message.getFromId());
            fwdMessage.setBody(message.getBody());
            fwdMessage.setCreateTime(message.getCreateTime());
            fwdMessage.setFmId(baseId);
            fwdMessage.setNetworkId(message.getNetworkId());
            fwdMessage.setMessageId(message.getId());
            attach.setFwdMsg(fwdMessage);

            attachments.add(attach);
        }

        getFragmentManager().beginTransaction()
                .replace(R.id.container, RepostTargetFragment.newInstance(networkId, attachments), "RepostTargetFragment")
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Rows leave the list only when the data source reports a result of 1; any other result keeps
     * them shown.
     */
    private void deleteMessages(final List<Message> messages) {
        dialogSource.deleteMessages(messages, new DialogSource.ResultCodeCallback() {
            @Override
            public void onResult(int result) {
                if (getActivity() == null) return;

                if (result == 1)
                    adapter.removeMessages(messages);
            }
        });
    }

    /**
     * Selection mode ends when the selection empties, and the adapter then stops reporting changes
     * until the next long-press.
     */
    @Override
    public void onMessagesChanged(List<Message> messages) {
        selectionMode = messages.size() > 0;
        updateSelectionBar();
        updateSelectionMenu();

        if (!selectionMode)
            adapter.setSelectionListener(null);
    }

    /**
     * Outside selection mode the toolbar gets color 0 and an empty title, which clears both.
     */
    private void updateSelectionBar() {
        if (getToolbar() == null) return;

        String title = "";
        int color = 0;
        if (selectionMode) {
            color = getResources().getColor(R.color.myPrimaryColor);
            title = getString(R.string.selected, adapter.getSelectedMessages().size());
        }

        getToolbar().setBackgroundColor(color);
        setToolbarTitle(title);
    }

    /**
     * Needs the menu already inflated, since findItem returns null for missing items and
     * setVisible would then fail.
     */
    private void updateSelectionMenu() {
        if (getToolbar() == null) return;

        final Menu menu = getToolbar().getMenu();
        menu.findItem(R.id.action_set_background).setVisible(!selectionMode);
        menu.findItem(R.id.action_edit_group).setVisible(!selectionMode && isGroup);
        menu.findItem(R.id.action_forward).setVisible(selectionMode && Ability.forwardMessage(networkId));
        // Copy is offered only when exactly one message is selected and its body is non-null and
        // non-empty, matching the single-message use in onOptionsItemSelected.
        menu.findItem(R.id.action_copy).setVisible(selectionMode && adapter.getSelectedMessages().size() == 1 && adapter.getSelectedMessages().get(0).getBody() != null && !adapter.getSelectedMessages().get(0).getBody().isEmpty());
        menu.findItem(R.id.action_delete).setVisible(selectionMode && Ability.deleteMessage(networkId));
    }
}
