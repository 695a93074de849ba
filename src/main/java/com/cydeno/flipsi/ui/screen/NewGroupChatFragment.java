/*
 * Lets the user pick several friends for a group chat, on top of FriendsFragment's list and
 * network filter bar. Checking or unchecking a row, or clicking a chip in the chips bar added to
 * the toolbar, updates the adapter's selected-user list. When two or more users of network 0 or 3
 * are chosen, the other networks go into blockList and the filter is narrowed to the first user's
 * network. blockList is given to the filter bar and is stripped from every cache load in
 * onCheckedIdsChanged. The floating button appears once more than one user is selected and opens a
 * group ChatFragment.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.ContactPickerAdapter;
import com.cydeno.flipsi.ui.adapters.FriendsListAdapter;
import com.cydeno.flipsi.ui.custom.ChipsMultiAutoCompleteTextview;
import com.cydeno.flipsi.utils.DisplayUtils;

import java.util.ArrayList;

public class NewGroupChatFragment extends FriendsFragment {

	protected ArrayList<Integer> blockList = new ArrayList<>();
	private ChipsMultiAutoCompleteTextview chipsInput;
	private ContactPickerAdapter contactAdapter;
	private boolean chipClicked;
	private LayoutInflater inflater;
	private ViewGroup container;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the base class's filteredNetworkIds with networks 0 and 3 only.
		filteredNetworkIds = new ArrayList<>();
		filteredNetworkIds.add(0);
		filteredNetworkIds.add(3);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so createChipsBar, reached later through setupFilterBar, can inflate the chips bar
		// against the same container.
		this.inflater = inflater;
		this.container = container;
		// forceReload is set before super.onCreateView runs, so the base class already sees it
		// while building its views.
		forceReload = true;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
		
	@Override
	protected void updateDrawer() {
		super.updateDrawer();
		adapter.setOnCheckedListener(new FriendsListAdapter.OnCheckedListener() {
			@Override
			public void onUserChecked(User user, boolean checked) {
				ArrayList<User> selectedUsers = adapter.getSelectedUsers();

				// a group chat may only contain users of one network
				if (selectedUsers.size() > 0 && selectedUsers.get(0).getNetworkId() != 3 &&
						selectedUsers.get(0).getNetworkId() != 0 || selectedUsers.size() > 0 && selectedUsers.get(0).getNetworkId() == 3 &&
						user.getNetworkId() != 3 || selectedUsers.size() > 0 && selectedUsers.get(0).getNetworkId() == 0 &&
						user.getNetworkId() != 0) {
					// The selection is reset when the first selected user is on a network other
					// than 0 or 3, or when the new user's network differs from the first user's.
					// For example, if the first user is on 3 and a user on 0 is checked, the chips
					// and list are cleared before the new user is added.
					chipsInput.setText("");
					selectedUsers.clear();
					chipClicked = false;
					adapter.notifyDataSetChanged();
				}

				if (checked) {
					selectedUsers.add(user);
					// A change that came from a chip click already has its chip, so the chip is
					// not added twice. chipClicked is cleared at the end of this callback.
					if (!chipClicked) chipsInput.addContact(user);
				} else {
					selectedUsers.remove(user);
					chipsInput.deleteChip(user.getName());
				}

				// With two or more users on network 0, networks 1 and 3 are blocked, the filter is
				// forced to network 0 and the filter bar is told to notify its listener.
				if (selectedUsers.size() >1 && selectedUsers.get(0).getNetworkId() == 0) {
					checkedIds.clear();
					blockList.clear();
					blockList.add(1);
					blockList.add(3);
					checkedIds.add(0);
					filterBar.setCheckedIds(checkedIds);
					filterBar.notifyListener();
				}
				else if (selectedUsers.size() >1 && selectedUsers.get(0).getNetworkId() == 3) {
					// This branch mirrors the one above for network 3: networks 1 and 0 are
					// blocked and the filter is forced to 3.
					checkedIds.clear();
					blockList.clear();
					blockList.add(1);
					blockList.add(0);
					checkedIds.add(3);
					filterBar.setCheckedIds(checkedIds);
					filterBar.notifyListener();
				}

				else if (selectedUsers.size() == 1 && blockList.size() > 0) {
					// Going back to exactly one selected user lifts any block and clears the
					// filter. A reset followed by one check lands here. With zero users left, the
					// block stays.
					checkedIds.clear();
					blockList.clear();
					filterBar.setCheckedIds(checkedIds);
					filterBar.notifyListener();
				}
				chipClicked = false;

				// Runs after every check change, so the button always follows the current
				// selection size.
				updateFab();
			}
		});

	}
	
	@Override
	protected int getTitleResId() {
		return R.string.new_group_chat;
	}
	
	@Override
	protected boolean hasFab() {
		return false;
	}
	
	@Override
	protected boolean isOpaqueHeader() {
		return true;
	}
	
    private void updateFab() {
        ArrayList<User> selectedUsers = adapter.getSelectedUsers();
        // The button is shown only for a real group of two or more users. A null or shorter list
        // hides it.
        if (selectedUsers != null && selectedUsers.size() > 1) {
            showFab();
        } else {
            hideFab();
        }
    }


	@Override
	protected void setupFilterBar() {
		super.setupFilterBar();
		filterBar.setBlockList(blockList);
		// Runs after super.setupFilterBar(), once the filter bar and blockList are attached.
		createChipsBar();
	}
	
	@Override
    protected void updateRefreshOffset() {
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.myAccentColor);

		// The list's top padding must clear the toolbar, the filter bar and the chips bar. Before
		// the chips bar exists, the search_bar_height dimension is used in its place. For example,
		// 56 + 48 + 48 px gives an offset of 152.
		int searchBarHeight = (chipsInput != null) ? KeyboardAwareScroller.measureHeight(chipsInput) : getResources().getDimensionPixelSize(R.dimen.search_bar_height);
    	int headerHeight = KeyboardAwareScroller.measureHeight((View) getToolbar()) + KeyboardAwareScroller.measureHeight(filterBar);
    	int offset = searchBarHeight + headerHeight;
    	
    	recyclerView.setPadding(0, offset, 0, recyclerView.getPaddingBottom());
    	// The refresh spinner moves from one circle diameter above the list top to one below it.
    	// With an offset of 152 and a diameter of 40, that is 112 to 192.
    	int start = offset - refreshLayout.getProgressCircleDiameter();
    	int end = offset + refreshLayout.getProgressCircleDiameter();
        refreshLayout.setDistanceToTriggerSync((int) DisplayUtils.dpToPx(84, getActivity()));

        // The offset is reapplied only when it changes. Refreshing is switched off around
        // setProgressViewOffset and then restored, so an ongoing refresh shows again at the new
        // position.
        if (end != progressOffset) {
        	boolean isRefreshing = refreshLayout.isRefreshing();
        	refreshLayout.setRefreshing(false);
        	progressOffset = end;
        	refreshLayout.setProgressViewOffset(false, start, progressOffset);
        	refreshLayout.setRefreshing(isRefreshing);
        }        	
    }
	

	private void createChipsBar() {
		// This guard means repeated calls never add a second chips bar to the toolbar.
		if (chipsInput != null)	
			return;
		LinearLayout searchBar = (LinearLayout) inflater.inflate(R.layout.chips_bar, container, false);
		chipsInput = (ChipsMultiAutoCompleteTextview) searchBar.findViewById(R.id.etTo);
		contactAdapter = new ContactPickerAdapter(getActivity(), R.layout.contact_picker_item, new ArrayList<User>());
		chipsInput.setAdapter(contactAdapter);
		// The chips input gets the adapter's selected-user list, so chips and checked rows are
		// built from the same list.
		chipsInput.setSelectedContacts(adapter.getSelectedUsers());
		chipsInput.setOnChipsClickListener(new ChipsMultiAutoCompleteTextview.OnChipClickListener() {
			@Override
			public void onChipClicked(User user, boolean removeOnly) {
				// This flag tells the checked callback that the chip already exists and must not
				// be added again.
				chipClicked = true;
				adapter.notifyUserChecked(user, removeOnly);
				adapter.notifyDataSetChanged();
			}
		});
		
		LinearLayout toolbarContent = (LinearLayout)getActivity().findViewById(R.id.toolbar_content);
		toolbarContent.addView(searchBar);
	}

	@Override
	protected void showUsers(ArrayList<User> users) {
		super.showUsers(users);
		if (users != null) {
			// Autocomplete suggestions are refreshed from every non-null user list that is shown.
			contactAdapter.setUsers(users);
		}
	}

	@Override
	public void onCheckedIdsChanged(ArrayList<Integer> ids) {
		if (getActivity() != null) {
			// The filter is saved under this class's name, so it is kept apart from other screens'
			// saved filters.
			AppPrefs.saveFilter(ids, NewGroupChatFragment.class.getName(), getActivity().getApplicationContext());
			checkedIds.clear();
			checkedIds.addAll(ids);

			if (checkedIds.size() > 0) {
				// Blocked networks are removed from the checked filter. When nothing is checked,
				// all networkIds minus the blocked ones are loaded instead; for example,
				// networkIds [0, 1, 3] with blockList [1, 3] loads [0].
				checkedIds.removeAll(blockList);
				loadFromCache(checkedIds);
			} else {
				ArrayList<Integer> filteredIds = new ArrayList<>(networkIds);
				filteredIds.removeAll(blockList);
				loadFromCache(filteredIds);
			}
		}
	}

	
    /**
     * The empty override means this screen adds no options menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }
    

	@Override
	protected void onFabClick() {
        openChatFragment();
        
        // The keyboard is hidden after the chat transaction is queued, so it does not stay open
        // over the chat.
        KeyboardAwareScroller.hideKeyboard(getActivity());
    	hideFab();		
	}
	
	private void openChatFragment() {
        ArrayList<User> selectedUsers = adapter.getSelectedUsers();
        
        FragmentManager fm = getFragmentManager();
        // Popping the whole back stack first means back from the new chat does not return to this
        // picker.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);		
        fm.beginTransaction().replace(R.id.container,
        		ChatFragment.newGroupInstance(selectedUsers, null), "ChatFragment")
        	.addToBackStack(null)
        		.commit();

		
	}
}
