/*
 * Friend list for starting a chat. Tapping a friend clears the back stack and opens a one-to-one
 * ChatFragment. The new-group menu action pushes a NewGroupChatFragment onto the back stack, so
 * pressing back returns to this list.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapters.FriendsListAdapter;

public class NewMessageFragment extends FriendsFragment  {

	@Override
	protected FriendsListAdapter createAdapter() {
		// Row taps are routed to this fragment's onItemClick.
		FriendsListAdapter adapter = new FriendsListAdapter(getActivity(), forceReload, true, false);
		adapter.setOnItemClickListener(this);
		return adapter;
	}
	
	@Override
    protected void inflateMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_message_menu, menu);
        setupSearch(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		// Only the new-group action is handled here; every other item goes to the base class.
		switch (item.getItemId()) {
			case R.id.action_new_group:
                openNewGroupChat();
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}
	
	
	@Override
	public void onItemClick(User user, View view) {
        FragmentManager fm = getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack, so back from the
        // chat does not return here.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);		
        fm.beginTransaction().replace(R.id.container,
        		ChatFragment.newInstance(user), "ChatFragment")
        	.addToBackStack(null)
        		.commit();
        
	}
	
	
    private void openNewGroupChat() {

        FragmentManager fm = getFragmentManager();
        NewGroupChatFragment messageFragment = new NewGroupChatFragment();
        // addToBackStack keeps this list under the group picker.
        fm.beginTransaction().replace(R.id.container, messageFragment, "NewGroupMessageFragment").addToBackStack(null).commit();
    }
    
	
	@Override
	protected int getTitleResId() {
		return R.string.new_message;
	}


	@Override
	protected boolean hasFab() {
		return false;
	}
	
	@Override
	protected boolean isOpaqueHeader() {
		return true;
	}

}
