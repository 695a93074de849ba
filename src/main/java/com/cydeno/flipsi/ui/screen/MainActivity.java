/*
 * Runs the app's main tabbed screen, which has a navigation drawer and a TabHost whose five tabs
 * are kept in step with a ViewPager by TabsAdapter. Each tab is a TabContainerFragment that is
 * told, through its arguments, which first fragment to show. Chat-notification extras in the
 * launch intent go into the chats tab's arguments. Extras that arrive later through onNewIntent
 * switch to tab 0 and open ChatFragment there. A local broadcast receiver lives from onCreate to
 * onDestroy, and the server connection is opened in onStart and closed in onStop, so it is held
 * only while the screen is visible.
 */
package com.cydeno.flipsi.ui.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.UpdateService;
import com.cydeno.flipsi.core.ConnectionManager;
import com.cydeno.flipsi.core.LocaleUtils;
import com.cydeno.flipsi.core.NetworkManager;
import com.cydeno.flipsi.core.NotificationController;
import com.cydeno.flipsi.core.PreferenceUtils;
import com.cydeno.flipsi.core.UnreadCounter;
import com.cydeno.flipsi.listener.BackPressHandler;
import com.cydeno.flipsi.network.base.BaseActivity;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.ui.adapter.TabsAdapter;
import com.cydeno.flipsi.util.CacheUtils;
import com.cydeno.flipsi.util.Logger;
import com.cydeno.flipsi.util.StatsReporter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the drawer callback with an empty body, so choosing a drawer item does nothing here.
 */
public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver eventReceiver;
    protected BackPressHandler backPressHandler;
    /**
     * Static, so other classes can read it without an instance; it is true only between onResume
     * and onPause.
     */
    public static boolean isResumed = false;
    private ConnectionManager connectionManager;
    /**
     * Set to true in onCreate after the auto-login check and back to false in onDestroy, so it
     * stays false when onCreate finishes early.
     */
    public static boolean isActive = false;
    private ViewPager viewPager;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private NavigationDrawerFragment navigationDrawer;
    private TabsAdapter tabsAdapter;

    @Override
    public void onNavigationDrawerItemSelected(final int position) {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("MainActivity onCreate");
        // When auto-login is suppressed, the activity closes before any UI or receiver is built,
        // which leaves tabsAdapter and eventReceiver null for onDestroy to check.
        if (LoginActivity.autoLoginSuppressed) {
            finish();
            return;
        }
        connectionManager = ConnectionManager.getInstance(getApplicationContext());
        FlurryAgent.onStartSession(this);
        isActive = true;
        setContentView(R.layout.activity_main);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Both overrides only forward to super, so paging behaves exactly as TabsAdapter defines.
        tabsAdapter = new TabsAdapter(this, tabHost, viewPager) {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                super.onPageScrollStateChanged(state);
            }
        };
        Bundle args = null;
        // Check for the incoming intent
        final Intent intent = getIntent();
        // A notification id means the screen was opened from a chat notification; the network id
        // falls back to -1 when it is missing.
        final String whith = intent.getStringExtra("notifWhithId");
        if (whith != null) {
            final boolean fromPush = intent.getBooleanExtra("notifIsGroupChat", false);
            final int networkId = intent.getIntExtra("notifNetId", -1);
            Logger.log("MainActivity onCreate whithId " + whith + " " + fromPush);
            args = new Bundle();
            args.putString("notifWhithId", whith);
            args.putBoolean("notifIsGroupChat", fromPush);
            args.putInt("notifNetId", networkId);
            // The extras are removed so that later getIntent() reads of this same Intent object do
            // not open the chat a second time.
            intent.removeExtra("notifWhithId");
            intent.removeExtra("notifIsGroupChat");
            intent.removeExtra("notifNetId");
        }
        // Tabs are added in a fixed order, and chats must stay at position 0, because
        // highlightTab(0), getCurrentTab() != 0 and onNewIntent all assume it. Only this tab
        // receives the notification arguments.
        tabsAdapter.addTab(
                createTabSpec(new TextView(this), getString(R.string.chats), R.drawable.tab_chat, 0),
                TabContainerFragment.class, buildFragmentArgs(ChatsFragment.class.getName(), args));
        tabsAdapter.addTab(
                createTabSpec(new TextView(this), getString(R.string.albums_tab), R.drawable.tab_albums, 0),
                TabContainerFragment.class, buildFragmentArgs(AlbumsFragment.class.getName(), null));
        tabsAdapter.addTab(
                createTabSpec(new TextView(this), getString(R.string.events), R.drawable.tab_events, 0),
                TabContainerFragment.class, buildFragmentArgs(EventsFragment.class.getName(), null));
        tabsAdapter.addTab(
                createTabSpec(new TextView(this), getString(R.string.accounts), R.drawable.tab_accounts, 0),
                TabContainerFragment.class, buildFragmentArgs(AccountsFragment.class.getName(), null));
        tabsAdapter.addTab(
                createTabSpec(new TextView(this), getString(R.string.market), R.drawable.tab_store, 0),
                TabContainerFragment.class, buildFragmentArgs(MarketFragment.class.getName(), null));
        tabsAdapter.notifyDataSetChanged();
        // Tab tags are the localized titles, because createTabSpec uses the title as the tag.
        if (savedInstanceState != null) {
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }
        startService(new Intent(this, UpdateService.class));
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Handles three local actions: "new_message" highlights the chats tab, "finish" closes the
        // activity, and "auth_failed" logs the failed account back in.
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getAction().equals("new_message")) {
                    final Message message = intent.getParcelableExtra("message");
                    // Only incoming messages count, so an outbox message never highlights the
                    // chats tab, and neither does a message that arrives while chats is already
                    // showing.
                    if (!message.isOutbox() && tabHost.getCurrentTab() != 0)
                            tabsAdapter.highlightTab(0);
                } else
                    if (intent.getAction().equals("finish")) {
                        finish();
                    } else
                        if (intent.getAction().equals("auth_failed")) {
                            final Account account = intent.getParcelableExtra("account");
                            final NetworkManager netMgr = NetworkManager.getInstance(getApplicationContext());
                            // Uses the same NetworkManager.logIn call as reAuthAccounts, keyed by
                            // the account's network id.
                            netMgr.logIn(account.getNetId(), true, MainActivity.this, null);
                        }
            }
        };
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("new_message");
        intentFilter.addAction("finish");
        intentFilter.addAction("auth_failed");
        broadcastManager.registerReceiver(eventReceiver, intentFilter);
        // The pager always opens on chats after setup, even after a saved tab was restored above.
        viewPager.setCurrentItem(0);
        final StatsReporter stat = new StatsReporter();
        stat.report();
    }

    /**
     * Builds the arguments for a TabContainerFragment. With null extras the bundle holds only
     * firstFragmentName. With notification extras it also holds the three notif keys, and because
     * putAll runs last, a "firstFragmentName" key inside extras would overwrite the value set
     * here.
     */
    private Bundle buildFragmentArgs(final String firstFragmentName, final Bundle extras) {
        final Bundle args = new Bundle();
        args.putString("firstFragmentName", firstFragmentName);
        if (extras != null)
                args.putAll(extras);
        return args;
    }

    /**
     * The title doubles as the tag and the indicator text, and every tab's content factory returns
     * the view passed in as foo.
     */
    private TabHost.TabSpec createTabSpec(final View foo, final String tag, final int imageRes, final int pendingCount) {
        final View tabHeaderClient = createTabView(tabHost.getContext(), tag, imageRes, pendingCount);
        return tabHost.newTabSpec(tag).setIndicator(tabHeaderClient).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(final String tag) {
                return foo;
            }
        });
    }

    /**
     * The unread badge shows pendingCount as text and is hidden at 0, so 3 shows "3" while 0 shows
     * nothing; every caller in this class passes 0.
     */
    private static View createTabView(final Context context, final String text, final int imageResource,
            final int pendingCount) {
        final View view = LayoutInflater.from(context).inflate(R.layout.tab_host_layout, null);
        ((TextView) view.findViewById(R.id.tab_text)).setText(text);
        ((ImageView) view.findViewById(R.id.tab_image)).setImageResource(imageResource);
        TextView unreadCountView = (TextView) view.findViewById(R.id.tab_unread_message);
        unreadCountView.setText(String.valueOf(pendingCount));
        if (pendingCount == 0)
                unreadCountView.setVisibility(View.GONE);
            else
                unreadCountView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("MainActivity onConfigurationChanged");
        // Applies LocaleUtils' locale to the application context again after each configuration
        // change.
        LocaleUtils.applyLocale(getApplicationContext());
    }

    /**
     * Static, so a press recorded by one instance still counts in a new instance of the activity.
     */
    private static long lastBackPressTime;

    @Override
    public void onBackPressed() {
        // While a back-press handler is set, it takes over completely and the double-press timer
        // is neither read nor updated.
        if (backPressHandler != null)
            backPressHandler.handleBackPress();
        else {
            // Exits only when two presses come within 2000 ms. For example, a press at t=1000
            // shows the toast and stores 1000; a press at t=2500 exits because 1000+2000=3000 >
            // 2500; a press at t=3500 would have shown the toast again.
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                FlurryAgent.logEvent("Close APP");
                super.onBackPressed();
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.tap_again_to_exit), Toast.LENGTH_SHORT).show();
            // The time is stored on every press, including the one that exits.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        Logger.log("MainActivity onResume");
        final NotificationController notCont = NotificationController.getInstance(getApplicationContext());
        // Clears the app's notifications each time the screen becomes visible.
        notCont.cancelNotifications();
        reAuthAccounts();
    }

    /**
     * Reads from preferences the network ids that need a new login and calls logIn for each one.
     * Null means there is nothing to do. The stored list is not cleared here, so the same ids are
     * retried on every onResume.
     */
    private void reAuthAccounts() {
        final ArrayList<Integer> authNets = PreferenceUtils.getReAuthNetworks(getApplicationContext());
        Logger.log("MainActivity checkNeedReAuth " + authNets);
        if (authNets != null) {
            final NetworkManager netMgr = NetworkManager.getInstance(getApplicationContext());
            for (final Integer integer : authNets)
                netMgr.logIn(integer, true, MainActivity.this, null);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Logger.log("MainActivity onNewIntent");
        // Only intents that carry a notification id are handled here. Any other intent goes to
        // super, and the handled path calls neither super nor setIntent.
        final Bundle data = intent.getExtras();
        if (data == null) {
            super.onNewIntent(intent);
            return;
        }
        final String whith = data.getString("notifWhithId");
        if (whith == null) {
            super.onNewIntent(intent);
            return;
        }
        final boolean fromGcm = data.getBoolean("notifIsGroupChat");
        final int netId = data.getInt("notifNetId", -1);
        Logger.log("MainActivity onNewIntent whith " + whith);
        // If chats is already the current tab, the chat opens at once in the current fragment's
        // FragmentManager; when there is no current fragment, nothing opens.
        if (tabsAdapter.getCurrentPosition() == 0) {
            final Fragment fragment = tabsAdapter.getCurrentFragment();
            if (fragment != null)
                showChatFragment(whith, fromGcm, netId, fragment.getFragmentManager());
        } else {
            // The listener is registered before selectTab(0), so it catches the change that call
            // causes. It removes itself first, so it runs only once.
            tabsAdapter.addOnTabChangedListener(new TabsAdapter.OnTabChangedListener() {
                @Override
                public void onTabChanged(final int toTabPosition) {
                    tabsAdapter.removeOnTabChangedListener(this);
                    final Fragment fragment = tabsAdapter.getCurrentFragment();
                    if (fragment != null)
                        showChatFragment(whith, fromGcm, netId, fragment.getFragmentManager());
                }
            });
            tabsAdapter.selectTab(0);
        }
    }

    /**
     * The notification values are copied under ChatFragment's own keys (whith_id, is_chat,
     * network_id), which differ from the intent's notif keys.
     */
    private void showChatFragment(final String whith, final boolean fromGcm, final int netId, final FragmentManager fm) {
        final Bundle args = new Bundle();
        args.putString("whith_id", whith);
        args.putBoolean("is_chat", fromGcm);
        args.putInt("network_id", netId);
        TabsAdapter.openFragment(ChatFragment.class, args, fm, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        Logger.log("MainActivity onPause");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        Logger.log("MainActivity onSaveInstanceState1");
        super.onSaveInstanceState(outState);
        Logger.log("MainActivity onSaveInstanceState2");
    }

    @Override
    protected void onStart() {
        // Connects before super.onStart and only when not already connected, so a reconnect that
        // is already in progress or done is not repeated.
        if (!connectionManager.isConnected())
            connectionManager.connect(getApplicationContext());
        super.onStart();
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        // Mirrors onStart, so the connection is held only while the activity is started.
        if (connectionManager.isConnected())
            connectionManager.disconnect();
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // eventReceiver is null when onCreate returned early, and in that case there is nothing to
        // unregister.
        if (eventReceiver != null)
            broadcastManager.unregisterReceiver(eventReceiver);
        eventReceiver = null;
        broadcastManager = null;
        backPressHandler = null;
        // Resets static state shared across the app (screen state, caches and the unread count),
        // so a new instance starts fresh.
        ScreenState.reset();
        CacheUtils.clear();
        // The adapter is not created when onCreate finished early
        if (tabsAdapter != null)
            tabsAdapter.release();
        UnreadCounter.count = 0;
        isActive = false;
        Logger.log("MainActivity onDestroy");
        super.onDestroy();
        final com.d.a.a_2 refWatcher = FlipsApp.getRefWatcher(this);
        if (refWatcher != null)
                refWatcher.a(this);
    }

    // Stored counts, removed when taken
    private HashMap<String, Integer> pendingCounts = new HashMap<String, Integer>();

    /**
     * Removes and returns the count stored for a tag, or 0 when none is stored, so a second call
     * for the same tag returns 0.
     */
    public int takePendingCount(String tag) {
        Integer count = pendingCounts.remove(tag);
        return count != null ? count : 0;
    }

    /**
     * Overwrites any count already stored for the tag.
     */
    public void setPendingCount(String tag, int count) {
        pendingCounts.put(tag, count);
    }

}
