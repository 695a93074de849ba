/*
 * Swaps the main content fragment for a chosen screen and tells registered listeners about the
 * change. One shared instance holds the listener list. changeScreen clears the back stack,
 * replaces R.id.container with a new fragment tagged by the enum name, and then notifies every
 * listener. SETTINGS keeps the existing back stack and pushes itself onto it, so Back returns to
 * the previous screen.
 */
package com.cydeno.flipsi.data;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.ui.screen.AccountsFragment;
import com.cydeno.flipsi.ui.screen.AlbumsFragment;
import com.cydeno.flipsi.ui.screen.AboutFragment;
import com.cydeno.flipsi.ui.screen.EventsFragment;
import com.cydeno.flipsi.ui.screen.FriendsFragment;
import com.cydeno.flipsi.ui.screen.MessagesFragment;
import com.cydeno.flipsi.ui.screen.NewsFeedFragment;
import com.cydeno.flipsi.ui.screen.SettingsFragment;
import com.cydeno.flipsi.ui.screen.StoreFragment;
import com.cydeno.flipsi.ui.screen.VipsFragment;
import com.cydeno.flipsi.ui.screen.profile.MyProfileFragment;
import com.cydeno.flipsi.ui.screen.profile.VipProfileFragment;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

public class ScreenManager {

    public static enum ScreenType {
        VIPS, CHATS, ALBUMS, EVENTS, ACCOUNTS, STORE, FRIENDS, SETTINGS, ABOUT, MY_PROFILE, MY_VIP_PROFILE, NEWS_FEED, TEST_DB
    }

    private ArrayList<ScreenListener> listeners;
    private static ScreenManager instance;

    private ScreenManager() {
        listeners = new ArrayList<>();
    }

    /**
     * Created lazily on the first call and then kept, along with its listeners, for as long as the
     * class stays loaded.
     */
    public static ScreenManager getInstance() {
        if (instance == null) instance = new ScreenManager();
        return instance;
    }

    public void addListener(ScreenListener listener) {
        listeners.add(listener);
    }

    public void changeScreen(ScreenType screenType, FragmentManager fManager) {
        LogUtils.log("ScreensManager changeScreen " + screenType+" "+listeners.size());
        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so with a null name every back stack entry is popped
        // before the new screen is shown.
        if(screenType!=ScreenType.SETTINGS) fManager.popBackStack(null, 1);
        Fragment fragment = null;
        // TEST_DB has no case here, so it leaves fragment null. No transaction runs, but listeners
        // are still notified below.
        switch (screenType) {
            case VIPS:
                fragment = new VipsFragment();
                break;
            case CHATS:
                fragment = new MessagesFragment();
                break;
            case FRIENDS:
                fragment = new FriendsFragment();
                break;
            case ALBUMS:
                fragment = new AlbumsFragment();
                break;
            case EVENTS:
                fragment = new EventsFragment();
                break;
            case ACCOUNTS:
                fragment = new AccountsFragment();
                break;
            case STORE:
                fragment = new StoreFragment();
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            case MY_PROFILE:
                fragment = new MyProfileFragment();
                break;
            case MY_VIP_PROFILE:
                fragment = new VipProfileFragment();
                break;
            case NEWS_FEED:
                fragment = new NewsFeedFragment();
                break;
        }
        if (fragment != null) {
            FragmentTransaction ft = fManager.beginTransaction();
            // Tagging with the enum name lets other code find the current screen by tag.
            ft.replace(R.id.container, fragment, screenType.name());
            if(screenType==ScreenType.SETTINGS) ft.addToBackStack(null);
            ft.commit();
        }
        // Listeners run synchronously after commit(), which only schedules the transaction, so the
        // new fragment may not be attached yet when they run.
        for (ScreenListener listener : listeners) {
            listener.onScreenChanged(screenType);
        }
    }

    public interface ScreenListener {
        void onScreenChanged(ScreenType screenType);
    }
}
