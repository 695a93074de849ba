/*
 * Builds the navigation drawer, which holds a list of nine fixed destinations, a header with the
 * account's name and photo, a hide-mode toggle kept both in preferences and on the server, and a
 * row of icons for the networks that have accounts. Clicking a row or the header goes through
 * selectItem. It closes the drawer, records the position, maps it to a ScreenNavigator.Screen for
 * changeScreen, and then tells the host activity. Between onAttach and onDetach the fragment also
 * listens to ScreenNavigator, so screen changes made elsewhere move the checked row;
 * selectedPosition is shared by both directions. The host must call setUp to hand over the
 * DrawerLayout, or selectItem cannot close the drawer.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.b.AccountManager;
import com.cydeno.flipsi.b.NetworkManager;
import com.cydeno.flipsi.b.PreferenceUtils;
import com.cydeno.flipsi.b.ScreenNavigator;
import com.cydeno.flipsi.c.CircleTransformation;
import com.cydeno.flipsi.c.Logger;
import com.cydeno.flipsi.c.NetworkIconFactory;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.DrawerItem;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements ScreenNavigator.ScreenListener {

    /**
     * Set in onCreateView; the setup methods and their asynchronous callbacks find their views
     * through it, so they only work after inflation.
     */
    private View rootView;
    private ListView drawerListView;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * The {@link android.support.v4.widget.DrawerLayout} that contains this fragment's UI.
     */
    private DrawerLayout drawerLayout;

    /**
     * The included layout that contains the navigation drawer (menu)
     */
    private View fragmentContainerView;
    /**
     * -1 means the profile header and 0 to 8 are list rows. It starts at 0, so a first click on
     * the messages row counts as no change and broadcasts nothing.
     */
    private int selectedPosition;
	/**
	 * Last hide mode known, from preferences at view creation or from a successful server reply;
	 * the click handler derives the requested mode from it.
	 */
	private int hideMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		drawerListView = (ListView) rootView.findViewById(R.id.lvDrawerList);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        ArrayList<DrawerItem> items = buildDrawerItems();

        DrawerAdapter adapter = new DrawerAdapter(getActivity(), items);

        drawerListView.setAdapter(adapter);
        // On first creation this checks row 0 (messages), matching the initial selectedPosition.
        drawerListView.setItemChecked(selectedPosition, true);

		// These three steps read views through rootView, so they must run after the inflate above.
		setupInfoView();
		setupHideButton();
		loadNetworkIcons();

		return rootView;
	}

	public void setupInfoView(){

		LinearLayout infoView = (LinearLayout) rootView.findViewById(R.id.llInfoView);
		final ImageView photo = (ImageView)rootView.findViewById(R.id.ivPhoto);
		final TextView name = (TextView)rootView.findViewById(R.id.tvName);

		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header has no list row; -1 maps to MY_PROFILE in notifyScreenChanged.
				selectItem(-1);
			}
		});

		AccountManager accountManager = AccountManager.getInstance(getActivity().getApplicationContext());
		accountManager.getAccount(0, new AccountManager.AccountCallback() {
			@Override
			public void onAccountResult(Account account) {
				// The first name is shown when present; a null or empty first name falls back to
				// the account's phone.
				String name_account = account.getFirst_name();

				if(name_account == null || name_account.isEmpty()){
					name_account = account.getPhone();
				}
				name.setText(name_account);
				String url = account.getImage();
				if (url != null && !url.isEmpty()) {
					// The callback can arrive after the fragment has left its activity, when
					// getResources would throw, so the photo step is skipped; the name has already
					// been set by then.
					if (getActivity() == null) return;
					com.d.c.u picasso = com.d.c.u.a(getActivity().getApplicationContext());
					int avaSize = getResources().getDimensionPixelSize(R.dimen.dialog_item_height);
					picasso.a(url)
							.a(avaSize, avaSize)
							.a(new CircleTransformation((int)(avaSize*0.5f), (int)(avaSize*0.02f), Color.WHITE))
							.c()
							.a(photo.getDrawable())
							.a(photo);
				}
			}
		});
	}

	private void setupHideButton(){
		final LinearLayout hideButton = (LinearLayout) rootView.findViewById(R.id.llHide);
		final ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.pbProgress);

		// Read once per view creation; after that, only server results change it.
		hideMode = PreferenceUtils.getHideMode(getActivity().getApplicationContext());

		// The button shows the activated state only for mode 3.
		hideButton.setActivated(hideMode == 3);
		hideButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button stays disabled with the spinner showing until the server answers, so
				// only one change request is in flight.
				hideButton.setEnabled(false);
				progress.setVisibility(View.VISIBLE);

				// Toggles the requested mode, so mode 3 asks for 1 and any other mode asks for 3.
				final int hideData = hideMode==3? 1 : 3;
				AccountManager accountManager = AccountManager.getInstance(getActivity().getApplicationContext());
				accountManager.changeHideMode(hideData, new AccountManager.NetworkActivationCallback() {
					@Override
					public void onResult(int state) {
						hideButton.setEnabled(true);
						progress.setVisibility(View.INVISIBLE);
						// A negative state is a failure: the button is re-enabled but hideMode,
						// its look and the preference stay as they were. On success the state the
						// server returned is stored, not hideData.
						if(state>=0) {
							hideMode = state;
							hideButton.setActivated(state==3);
							// The context comes from the button, which does not need the fragment
							// to still be attached.
							PreferenceUtils.setHideMode(state, hideButton.getContext().getApplicationContext());
						}
					}
				});
			}
		});
	}

	private void loadNetworkIcons(){

		AccountManager accountManager = AccountManager.getInstance(getActivity().getApplicationContext());
		accountManager.getAccounts(true, new AccountManager.AccountsListCallback() {
			@Override
			public void onAccountsLoaded(ArrayList<Account> accList) {

				// Same guard as the header: a late result after detach must not touch resources.
				if(getActivity() == null)return;

				// One icon per loaded account's network id, plus network 1 when NetworkManager has
				// it. Duplicate ids are not removed, so each one gets its own icon.
				ArrayList<Integer> networks = new ArrayList<Integer>();
				for(Account account : accList){
					networks.add(account.getNetId());
				}
				if(hasNetworkOne()){
					networks.add(1);
				}


				final int NET_ICON_SIZE = getResources().getDimensionPixelSize(R.dimen.drawer_net_icon_size);

				LinearLayout iconsView = (LinearLayout) rootView.findViewById(R.id.llNets);
				// Emptied first so that reloading replaces the icons instead of appending to them.
				iconsView.removeAllViews();

				for(int networkId : networks) {
					ImageView netIco = new ImageView(getActivity());
					// Right padding of a third of the icon size spaces the row; a 48 px icon
					// leaves a 16 px gap.
					netIco.setPadding(0,0,NET_ICON_SIZE/3, 0);

					Bitmap bmp = NetworkIconFactory.getIcon(networkId, NET_ICON_SIZE, 2, getActivity().getApplicationContext());
					CircleTransformation circleTransformation = new CircleTransformation((int) (NET_ICON_SIZE * 0.5f), 0);
					bmp = circleTransformation.a(bmp);

					netIco.setImageBitmap(bmp);
					iconsView.addView(netIco);
				}

			}
		});

	}


	/**
	 * Requires an attached activity, because it fetches the application context from it.
	 */
	protected boolean hasNetworkOne() {
        NetworkManager nm = NetworkManager.getInstance(getActivity().getApplicationContext());
        return nm.hasNetwork(1);
    }

    /**
     * List order fixes the positions used by notifyScreenChanged, onScreenChange and the adapter's
     * separator at position 5; inserting an item shifts all of them.
     */
    private ArrayList<DrawerItem> buildDrawerItems() {
        ArrayList<DrawerItem> items = new ArrayList<>();

        items.add(new DrawerItem(R.string.messages, R.drawable.ic_drawer_chats));
        items.add(new DrawerItem(R.string.friends, R.drawable.ic_drawer_friends));
        items.add(new DrawerItem(R.string.albums, R.drawable.ic_drawer_photos));
        items.add(new DrawerItem(R.string.newsfeed, R.drawable.ic_drawer_news));
        items.add(new DrawerItem(R.string.events, R.drawable.ic_drawer_events));

        items.add(new DrawerItem(R.string.market, R.drawable.ic_drawer_store));

        items.add(new DrawerItem(R.string.accounts, R.drawable.ic_drawer_accounts));

        items.add(new DrawerItem(R.string.settings, R.drawable.ic_drawer_sett));
        items.add(new DrawerItem(R.string.menu_about, R.drawable.ic_drawer_about));

        return items;
    }

    /**
     * fragmentId is the drawer container view that selectItem later passes to closeDrawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    }

    public void selectItem(int position) {
        selectItem(position, true);
    }

    /**
     * The drawer closes on every call, even when the position is unchanged. Only a real change
     * updates selectedPosition, informs ScreenNavigator first and then the activity. Passing
     * notify false skips only the activity callback.
     */
    public void selectItem(int position, boolean notify) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }

        if (selectedPosition != position) {
            selectedPosition = position;
            notifyScreenChanged();

            if (callbacks != null && notify) {
                callbacks.onDrawerItemSelected(position);
            }

        }
    }

    private void notifyScreenChanged() {
        ScreenNavigator.Screen screen = null;
        // Positions -1 to 9 have screens; any other value leaves screen null, and that null is
        // what changeScreen receives.
        switch (selectedPosition) {
            case -1:
                screen = ScreenNavigator.Screen.MY_PROFILE;
                break;
            case 0:
                screen = ScreenNavigator.Screen.CHATS;
                break;
            case 1:
                screen = ScreenNavigator.Screen.FRIENDS;
                break;
            case 2:
                screen = ScreenNavigator.Screen.ALBUMS;
                break;
            case 3:
                screen = ScreenNavigator.Screen.NEWS_FEED;
                break;
            case 4:
                screen = ScreenNavigator.Screen.EVENTS;
                break;
            case 5:
                screen = ScreenNavigator.Screen.STORE;
                break;
            case 6:
                screen = ScreenNavigator.Screen.ACCOUNTS;
                break;
            case 7:
                screen = ScreenNavigator.Screen.SETTINGS;
                break;
            case 8:
                screen = ScreenNavigator.Screen.ABOUT;
		    	break;
            case 9:
                screen = ScreenNavigator.Screen.TEST_DB;
                break;
        }
        ScreenNavigator.getInstance().changeScreen(screen);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration here is paired with removeListener in onDetach.
        ScreenNavigator.getInstance().addListener(this);
        try {
            // The host activity must implement NavigationDrawerCallbacks; otherwise attaching
            // fails with the message below.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        ScreenNavigator.getInstance().removeListener(this);
    }

	@Override
	public void onScreenChange(ScreenNavigator.Screen screen) {
		Logger.log("NavigationDrawerFragment onScreenChange " + screen);

		// Screen changes can arrive before the view is created; they are ignored until the list
		// exists.
		if(drawerListView != null) {
			// screens without their own drawer item fall back to position 0
			int position = 0;
			switch (screen) {
				case ABOUT:
					position = 8;
					break;
				case ACCOUNTS:
					position = 6;
					break;
				case ALBUMS:
					position = 2;
					break;
				case EVENTS:
					position = 4;
					break;
				case FRIENDS:
					position = 1;
					break;
				case SETTINGS:
					position = 7;
					break;
				case STORE:
					position = 5;
					break;
				case NEWS_FEED:
					position = 3;
					break;
				case MY_PROFILE:
					// -1 is the profile header, which has no list row.
					drawerListView.setItemChecked(0, false);
					selectedPosition = -1;
					return;
				default:
					break;
			}
			// selectedPosition is set directly, not through selectItem, so a change coming from
			// ScreenNavigator is neither broadcast back nor passed to the activity.
			drawerListView.setItemChecked(position, true);
			selectedPosition = position;
		}
	}

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onDrawerItemSelected(int position);
    }



	/**
	 * A non-static inner class, so getView can call the fragment's getString; this needs the
	 * fragment to be attached while rows are drawn.
	 */
	public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

		private ArrayList<DrawerItem> items;

		public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
			super(context, R.layout.drawer_list_item, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are recycled: a holder is created only when a new row is inflated and travels
			// with it in the view tag.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.drawer_list_item, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tvItemName);
				holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.separatorView = (LinearLayout) convertView.findViewById(R.id.llSeparator);
				holder.countView = (TextView)convertView.findViewById(R.id.tvCount);

				convertView.setTag(holder);
			}

			holder = (ViewHolder) convertView.getTag();
			DrawerItem item = items.get(position);

			String name = getString(item.resName);

			// The news feed title gets a " (beta)" suffix after the string lookup.
			if (item.resName == R.string.newsfeed) {
				name += " (beta)";
			}

			holder.titleView.setText(name);
			holder.iconView.setImageResource(item.resIcon);

			// A zero count hides the badge with GONE, so it takes no space; any other value is
			// shown as text.
			if (item.count != 0) {
				holder.countView.setText(String.valueOf(item.count));
				holder.countView.setVisibility(View.VISIBLE);
			} else {
				holder.countView.setVisibility(View.GONE);
			}

			// show the separator on the market item
			holder.separatorView.setVisibility(position == 5 ? View.VISIBLE : View.GONE);

			return convertView;
		}

		/**
		 * Caches a row's child views so that recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView titleView;
			ImageView iconView;
			LinearLayout separatorView;
			TextView countView;
		}

	}

}
