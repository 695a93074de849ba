/*
 * Main screen: it hosts the navigation drawer, the toolbar, a floating button and a fragment
 * container. Drawer items map to ScreenManager screens, chats open from intent extras, and local
 * broadcasts can finish the activity or redo a failed login. onCreate builds the views, drawer and
 * receiver. onStart and onStop start and stop the ContentRepository. onResume clears
 * notifications, logs in the stored accounts again and opens any chat the intent asks for. Static
 * flags expose whether an instance is alive and in the foreground.
 */
package com.cydeno.flipsi.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.LocaleHelper;
import com.cydeno.flipsi.data.MessageNotificationManager;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.data.ScreenManager.ScreenType;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.jsmanager.JsActivity;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.drawer.DrawerCallback;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.drawer.DrawerSelectionListener;
import com.cydeno.flipsi.ui.drawer.NavigationDrawerFragment;
import com.cydeno.flipsi.ui.login2.Login2Activity;
import com.cydeno.flipsi.ui.screen.BaseFragment;
import com.cydeno.flipsi.ui.screen.ChatFragment;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.flipsi.utils.StartupTask;
import com.cydeno.messagebarlib.MessageBarFragment;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;

public class MainActivity extends JsActivity implements DrawerCallback, DrawerSelectionListener, BaseFragment.OffsetListener {

  /**
   * True between onResume and onPause.
   */
  public static boolean resumed;
  /**
   * Set in onCreate only after the finish check passes, and cleared in onDestroy.
   */
  public static boolean activityAlive;
  /**
   * Static, so the two-second double-press window survives a new instance.
   */
  private static long lastBackPressTime;
  private BroadcastReceiver actionReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private NavigationDrawerFragment drawerFragment;
  private Toolbar toolbar;
  private FloatingActionButton fab;
  private ContentRepository contentRepository;
  /**
   * 0 shows the menu icon and any other value shows the back arrow. The click handler acts as back
   * only when the value is exactly 1.
   */
  private float navIconProgress;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Finishing inside onCreate skips onStart, so the unset contentRepository is never touched.
    // onDestroy sees a null actionReceiver and skips unregistering.
    if (Login2Activity.finishRequested) {
      finish();
      return;
    }
    contentRepository = ContentRepository.getInstance(getApplicationContext());

    FlurryAgent.onStartSession(this);

    activityAlive = true;

    setContentView(R.layout.activity_main);

    toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
    fab = (FloatingActionButton) findViewById(R.id.fab);

    // Cached for later use. The last setUp argument is false when the launch intent carries chat
    // extras.
    drawerFragment = getDrawerFragment();
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Set up the drawer.
    drawerFragment.setUp(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), toolbar,
      !hasOpenExtras(getIntent()));

    // Loads asynchronously. Its callback also sets FlipsiWebSManager.debugEnabled, which gates the
    // service restarts in ConnectivityChangeReceiver.
    refreshDrawerAccounts();

    localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    // "new_message" is registered but ignored. "finish" closes the activity. "auth_failed" logs
    // the account's network out and then back in, passing true as the second argument.
    actionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals("new_message")) {
          if (intent.getAction().equals("finish")) {
            finish();
          } else if (intent.getAction().equals("auth_failed")) {
            // Requires a Parcelable Account under "account".
            Account acc = (Account) intent.getParcelableExtra("account");
            NetworkManager networkManager = NetworkManager.getInstance(getApplicationContext());
            networkManager.logOut(acc.getNetworkId(), MainActivity.this);
            networkManager.logIn(acc.getNetworkId(), true, MainActivity.this, null);
          }
        }
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction("new_message");
    filter.addAction("finish");
    filter.addAction("auth_failed");
    localBroadcastManager.registerReceiver(actionReceiver, filter);


    new StartupTask().execute();

  }

  /**
   * Chat extras are either a notification target id or a User; either one makes the intent open a
   * chat.
   */
  private boolean hasOpenExtras(Intent intent) {
    return intent != null && (intent.hasExtra("notifWhithId") || intent.hasExtra("user"));
  }

  /**
   * Removing the extras after use keeps the next onResume, which checks the same intent, from
   * opening the chat again. A missing network id defaults to -1. With isStart true, as from
   * onNewIntent, the chat is added to the back stack; from onResume it is not.
   */
  private void openFromIntent(Intent intent, boolean isStart) {
    LogUtils.log("MainActivity openWithStartIntent");
    ChatFragment chat = null;
    if (intent.hasExtra("notifWhithId")) {
      String whithId = intent.getStringExtra("notifWhithId");
      boolean isGroupChat = intent.getBooleanExtra("notifIsGroupChat", false);
      int netId = intent.getIntExtra("notifNetId", -1);
      LogUtils.log("MainActivity openWithStartIntent whithId " + whithId + " " + isGroupChat);
      chat = ChatFragment.newInstance(whithId, netId, isGroupChat, isStart);
      intent.removeExtra("notifWhithId");
      intent.removeExtra("notifIsGroupChat");
      intent.removeExtra("notifNetId");
    } else if (intent.hasExtra("user")) {
      User user = intent.getParcelableExtra("user");
      String body = intent.getStringExtra("body");
      LogUtils.log("MainActivity openWithStartIntent user=" + user);
      chat = ChatFragment.newInstance(user, body);
      intent.removeExtra("user");
    }
    if (chat != null) {
      FragmentManager fragmentManager = getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.container, chat, "ChatFragment");
      if (isStart) {
        transaction.addToBackStack(null);
      }
      transaction.commit();
    }
  }

  /**
   * Gathers every account's network id for the drawer and takes the header from the account with
   * network id 0. For example, accounts 0 and 13 give netIds [0, 13]. The name falls back to the
   * phone number when the first name is empty, and a null VIP flag counts as false. Without an
   * id-0 account the drawer is not updated. debugEnabled is set even when the result is null.
   */
  private void refreshDrawerAccounts() {
    AccountStorage.getInstance(getApplicationContext()).getAccountsAsync(true, new AccountStorage.AccountsCallback() {
      @Override
      public void onAccountsLoaded(ArrayList<Account> result) {
        if (result != null) {
          int[] netIds = new int[result.size()];
          Account mainAccount = null;
          for (int i = 0; i < result.size(); i++) {
            Account account = result.get(i);
            netIds[i] = account.getNetworkId();
            if (account.getNetworkId() == 0) {
              mainAccount = account;
            }
          }
          if (mainAccount != null) {
            String name = mainAccount.getFirst_name();
            if (name == null || name.isEmpty()) {
              name = mainAccount.getPhone();
            }
            drawerFragment.updateCounts(name, mainAccount.getImage(), netIds,
              mainAccount.isVip() != null ? mainAccount.isVip() : false);
          }
        }

        FlipsiWebSManager.debugEnabled = true;
      }
    });
  }

  /**
   * onNewIntent does not replace getIntent(), so onResume still checks the original launch intent.
   * A new intent without chat extras goes to the superclass.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    LogUtils.log("MainActivity onNewIntent");
    if (hasOpenExtras(intent)) {
      openFromIntent(intent, true);
    } else {
      super.onNewIntent(intent);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LogUtils.log("MainActivity onConfigurationChanged");

    // Reapplies the stored locale, since a configuration change can bring back the system one.
    LocaleHelper.applySavedLocale(getApplicationContext());
  }

  @Override
  public void onItemClick(final DrawerItem item, int position) {
    // Drawer types not listed here leave type null, and that null is passed to changeScreen.
    ScreenType type = null;
    switch (item.getType()) {
      case VIPS:
        type = ScreenType.VIPS;
        break;
      case MESSAGES:
        type = ScreenType.CHATS;
        break;
      case FRIENDS:
        type = ScreenType.FRIENDS;
        break;
      case PHOTOS:
        type = ScreenType.ALBUMS;
        break;
      case NEWS:
        type = ScreenType.NEWS_FEED;
        break;
      case EVENTS:
        type = ScreenType.EVENTS;
        break;
      case STORE:
        type = ScreenType.STORE;
        break;
      case ACCOUNTS:
        type = ScreenType.ACCOUNTS;
        break;
      case SETTINGS:
        type = ScreenType.SETTINGS;
        break;
      case ABOUT:
        type = ScreenType.ABOUT;
        break;
      case LOGOUT:
        // Returns before changeScreen, because logout shows a dialog instead of a screen.
        showLogoutDialog();
        return;
    }
    ScreenManager.getInstance().changeScreen(type, getFragmentManager());
  }

  private void showLogoutDialog() {
    new AlertDialog.Builder(this).setTitle(R.string.btn_logout).setMessage(R.string.alert_logout_all_dialog)
      .setPositiveButton(R.string.btn_logout, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          logoutAllAccounts();
        }
      }).setNegativeButton(android.R.string.cancel, null).show();
  }

  /**
   * Loads the accounts, logs out each network, clears the manager's accounts, opens Login2Activity
   * and finishes this activity.
   */
  private void logoutAllAccounts() {
    AccountStorage.getInstance(getApplicationContext()).getAccountsAsync(false, new AccountStorage.AccountsCallback() {
      @Override
      public void onAccountsLoaded(ArrayList<Account> result) {
        NetworkManager networkManager = NetworkManager.getInstance(getApplicationContext());
        for (Account account : result) {
          networkManager.logOut(account.getNetworkId(), MainActivity.this);
        }
        FlipsiWebSManager.getInstance(getApplicationContext()).clearAllAccounts();

        Intent intent = new Intent(MainActivity.this, Login2Activity.class);
        startActivity(intent);

        finish();
      }
    });
  }

  @Override
  public void onHeaderClick(boolean isVip) {
    if (isVip) {
      ScreenManager.getInstance().changeScreen(ScreenType.MY_VIP_PROFILE, getFragmentManager());
    } else {
      ScreenManager.getInstance().changeScreen(ScreenType.MY_PROFILE, getFragmentManager());
    }
  }

  @Override
  public void onInfoClick() {
  }

  /**
   * Handles back presses in order: open drawer, a message bar that consumes the press, back stack
   * pop, then a double press to exit. Example: with the last root press at 10000 ms, a press at
   * 11500 exits, since 12000 > 11500. A press at 12500 shows the toast instead. The timestamp
   * updates on every root press, so a press within 2 s of the toast exits.
   */
  @Override
  public void onBackPressed() {
    LogUtils.log("MainActivity onBackPressed " + getFragmentManager().getBackStackEntryCount());
    if (drawerFragment.isDrawerOpen()) {
      drawerFragment.closeDrawer();
    } else if (isMessageBarShown()) {
      LogUtils.log("MainActivity onBackPressed MessageBarFragment ");
    } else if (getFragmentManager().getBackStackEntryCount() > 0) {
      getFragmentManager().popBackStack();
      // Resets the icon. setToolbarProgress turns 0 into 1 while the back stack is not empty.
      setToolbarProgress(0);
    } else {
      if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
        FlurryAgent.logEvent("Close APP");
        super.onBackPressed();
      } else {
        Toast.makeText(getApplicationContext(), getString(R.string.tap_again_to_exit), Toast.LENGTH_SHORT).show();
      }
      lastBackPressTime = System.currentTimeMillis();
    }
  }

  /**
   * True only if a message bar is present and it consumed the press.
   */
  private boolean isMessageBarShown() {
    Fragment fragment = getFragmentManager().findFragmentByTag("MessageBarFragment");
    return fragment != null && ((MessageBarFragment) fragment).handleBackPress();
  }


  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    LogUtils.log("MainActivity onResume");
    MessageNotificationManager.getInstance(getApplicationContext()).clearNotifications();
    reAuthAccounts();
    // This covers a launch from a notification. The extras are removed once used, so this runs a
    // single time per intent.
    if (hasOpenExtras(getIntent())) {
      openFromIntent(getIntent(), false);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    LogUtils.log("MainActivity onPause");
  }

  /**
   * Logs in again each network id stored in AppPrefs, using the same arguments as the auth_failed
   * path. A null list does nothing.
   */
  private void reAuthAccounts() {
    ArrayList<Integer> netIds = AppPrefs.getAuthIds(getApplicationContext());
    LogUtils.log("MainActivity checkNeedReAuth " + netIds);
    if (netIds != null) {
      NetworkManager networkManager = NetworkManager.getInstance(getApplicationContext());
      for (Integer netId : netIds) {
        networkManager.logIn(netId, true, MainActivity.this, null);
      }
    }
  }

  public FloatingActionButton getFab() {
    return fab;
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  @Override
  protected void onStart() {
    // The repository starts before super.onStart and stops before super.onStop. The isStarted
    // checks stop a double start or stop.
    if (!contentRepository.isStarted()) {
      contentRepository.start(getApplicationContext());
    }
    super.onStart();
    FlurryAgent.onStartSession(this);
  }

  @Override
  protected void onStop() {
    if (contentRepository.isStarted()) {
      contentRepository.shouldStop();
    }
    super.onStop();
    FlurryAgent.onEndSession(this);
  }

  @Override
  protected void onDestroy() {
    // Null when onCreate finished early, so the receiver was never registered.
    if (actionReceiver != null) {
      localBroadcastManager.unregisterReceiver(actionReceiver);
    }
    actionReceiver = null;
    localBroadcastManager = null;

    networkManager.stopService();
    BundleCache.clearBundles();

    activityAlive = false;
    LogUtils.log("MainActivity onDestroy");
    super.onDestroy();
    // Hands the destroyed activity to LeakCanary, so it reports the activity if it stays
    // reachable.
    RefWatcher refWatcher = FlipsApp.getRefWatcher(this);
    if (refWatcher != null) {
      refWatcher.watch(this);
    }

  }

  /**
   * Only refreshes the drawer menu; the open state is not changed here.
   */
  public void closeDrawer() {
    getDrawerFragment().refreshMenu();
  }

  /**
   * Example: setToolbarProgress(0) with two back-stack entries becomes 1 and shows the arrow; a
   * click then calls onBackPressed. A click while the stack is empty and the value is 1 opens the
   * chats screen. The listener is replaced on every call and reads navIconProgress when clicked.
   */
  public void setToolbarProgress(float progress) {
    float old = navIconProgress;
    if (progress == 0 && getFragmentManager().getBackStackEntryCount() > 0) {
      progress = 1;
    }
    if (toolbar != null) {
      toolbar.setNavigationIcon(progress == 0 ? R.drawable.ic_menu_vector : R.drawable.ic_arrow_back_vector);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (navIconProgress == 1) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
              ScreenManager.getInstance().changeScreen(ScreenType.CHATS, MainActivity.this.getFragmentManager());
            } else {
              onBackPressed();
            }
          } else {
            getDrawerFragment().toggleDrawer();
          }
        }
      });
    }

    this.navIconProgress = progress;
  }

  /**
   * Looks up the fragment on each call rather than using the cached field.
   */
  public NavigationDrawerFragment getDrawerFragment() {
    return (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_drawer);
  }

  @Override
  public void onRefreshRequested() {
    refreshDrawerAccounts();
  }

  /**
   * Keeps the drawer highlight in step with the screen; it is skipped before the drawer is cached.
   */
  @Override
  public void onDrawerItemSelected(DrawerItem.DrawerItemType type) {
    LogUtils.log("MainActivity onScreenChanged " + type);
    if (drawerFragment != null) {
      drawerFragment.syncSelection(type);
    }
  }

  /**
   * Scroll offsets from fragments set the drawer's status-bar color.
   */
  @Override
  public void onOffsetChanged(int offset) {
    if (drawerFragment != null) {
      drawerFragment.setStatusBarColor(offset);
    }
  }

}
