/*
 * Builds the drawer's item list once in onCreate and shares that same list with
 * NavigationDrawerAdapter, which is bound into the RecyclerView created in onCreateView. The host
 * becomes the callback in onAttach and later calls setUp with its DrawerLayout; until then the
 * open, close and status-bar methods do nothing. Adapter clicks come back through this fragment's
 * own DrawerCallback methods, which close the drawer and forward to the host. While resumed, the
 * fragment is the HideReadManager listener and redraws the header when the hide or no-read state
 * changes.
 */
package com.cydeno.flipsi.ui.drawer;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

/**
 * The main screen's drawer: a header with the main account and a list of screens. Clicks go to the
 * host activity, which must implement DrawerCallback.
 */
public class NavigationDrawerFragment extends Fragment implements DrawerCallback, HideReadManager.StateListener {

    /**
     * The host activity, set from onAttach to onDetach; every forward checks it for null.
     */
    private DrawerCallback callback;
    private RecyclerView drawerList;
    private NavigationDrawerAdapter adapter;
    private DrawerLayout drawerLayout;
    private View containerView;
    private ArrayList<DrawerItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is changed in place by the adapter when VK items come and go.
        items = buildDrawerItems();
        adapter = new NavigationDrawerAdapter(items);
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_drawer, container, false);
        // The adapter already holds the items from onCreate, so a recreated view simply rebinds
        // the same adapter.
        drawerList = (RecyclerView) root.findViewById(R.id.drawerList);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.setAdapter(adapter);
        return root;
    }

    /**
     * The base order. NavigationDrawerAdapter puts PHOTOS, NEWS and EVENTS at indices 2 to 4 when a
     * VK account is connected.
     */
    private ArrayList<DrawerItem> buildDrawerItems() {
        // The list's order is the drawer's row order; setUp treats index 0 as the start screen.
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(DrawerItem.DrawerItemType.MESSAGES, R.string.messages, R.drawable.ic_drawer_chats));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.FRIENDS, R.string.friends, R.drawable.ic_drawer_friends));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.VIPS, R.string.vip, R.drawable.ic_star_vector));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.STORE, R.string.market, R.drawable.ic_drawer_store));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.SEPARATOR, 0, 0));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.ACCOUNTS, R.string.accounts, R.drawable.ic_drawer_accounts));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.SETTINGS, R.string.settings, R.drawable.ic_drawer_sett));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.ABOUT, R.string.menu_about, R.drawable.ic_drawer_about));
        items.add(new DrawerItem(DrawerItem.DrawerItemType.LOGOUT, R.string.btn_logout, R.drawable.ic_drawer_logout));
        return items;
    }

    /**
     * Called by the host activity once its views exist. With openStartScreen, the first item's
     * screen is opened when the container is still empty (not after a recreation).
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, boolean openStartScreen) {
        // containerView is the drawer panel itself, which DrawerLayout is given to open, close and
        // query.
        containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // A keyboard left open by the screen underneath would cover the drawer.
                KeyboardAwareScroller.hideKeyboard(getActivity());
                // Rebinding on every open means any change made while the drawer was closed is
                // shown when it opens.
                refreshMenu();
            }
        });

        if (openStartScreen && getFragmentManager().findFragmentById(R.id.container) == null) {
            // The first row is MESSAGES, the home screen.
            int position = adapter.selectDrawerItem(items.get(0).getType());
            // The host receives the row as if it had been tapped, with the position
            // selectDrawerItem returned, but without the closeDrawer that a tap goes through.
            if (callback != null) {
                callback.onItemClick(items.get(0), position);
            }
        }
    }

    public boolean isDrawerOpen() {
        // False before setUp, since drawerLayout is still null then.
        return drawerLayout != null && drawerLayout.isDrawerOpen(containerView);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(containerView);
        }
    }

    private void openDrawer() {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(containerView);
        }
    }

    public void toggleDrawer() {
        // The state is read at call time, so each call flips the drawer.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * Rebinds every row, the header's hide and no-read buttons included.
     */
    public void refreshMenu() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * color is drawn behind the status bar, above the drawer's content.
     */
    public void setStatusBarColor(int color) {
        if (drawerLayout != null) {
            // Takes effect only after setUp; before that the colour is dropped.
            drawerLayout.setStatusBarBackgroundColor(color);
        }
    }

    /**
     * Marks the row of the shown screen. A type with no row (or null) clears the mark.
     */
    public void syncSelection(DrawerItem.DrawerItemType type) {
        if (adapter != null) {
            // The returned position is ignored here; only the highlight matters.
            adapter.selectDrawerItem(type);
        }
    }

    /**
     * Fills the header with the main account: name, avatar url, connected network ids and VIP
     * badge. The network ids also decide whether the VK items are shown.
     */
    public void updateCounts(String name, String photoUrl, int[] networks, boolean vip) {
        LogUtils.log("NavigationDrawerFragment updateCounts " + name);
        // Unlike the other adapter calls this one has no null check, so it is only valid after
        // onCreate has built the adapter.
        adapter.setHeaderInfo(name, photoUrl, networks, vip);
    }

    @Override
    public void onItemClick(DrawerItem item, int position) {
        // The drawer closes even for a separator row, which is not forwarded.
        closeDrawer();
        // A separator row has no screen.
        if (item.getType() != DrawerItem.DrawerItemType.SEPARATOR && callback != null) {
            callback.onItemClick(item, position);
        }
    }

    @Override
    public void onHeaderClick(boolean vip) {
        // Closed before forwarding, as for a row tap.
        closeDrawer();
        if (callback != null) {
            callback.onHeaderClick(vip);
        }
    }

    @Override
    public void onInfoClick() {
        // Unlike the other forwards, this one leaves the drawer open.
        if (callback != null) {
            callback.onInfoClick();
        }
    }

    @Override
    public void onStateChanged() {
        // The header holder exists only once the header row has been laid out.
        if (drawerList != null && drawerList.findViewHolderForAdapterPosition(0) != null) {
            adapter.refreshHeader();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on resume and clearing on pause means the singleton manager calls this
        // fragment only while it is in front, and holds no reference to it afterwards.
        HideReadManager.getInstance(getActivity().getApplicationContext()).setListener(this);
    }

    @Override
    public void onPause() {
        HideReadManager.getInstance(getActivity().getApplicationContext()).setListener(null);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host does not implement DrawerCallback.
        callback = (DrawerCallback) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so that callbacks arriving after detaching reach no activity.
        callback = null;
        super.onDetach();
    }
}
