/*
 * Shared base for screens hosted in MainActivity. On create it borrows the activity's toolbar and
 * floating action button and empties the shared toolbar_content strip; on every resume it
 * reapplies title, colors, FAB state, header opacity and the drawer highlight through hooks that
 * subclasses override. The host activity must implement OffsetListener and
 * DrawerSelectionListener, because onAttach casts it to both. Ownership of the shared FAB is
 * marked by tagging it with the fragment that last showed it, and a static flag holds the last
 * requested FAB visibility so an animation that finishes late can be reversed.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.drawer.DrawerSelectionListener;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.leakcanary.RefWatcher;

public abstract class BaseFragment extends Fragment {

	/**
	 * Taken from MainActivity in onCreate; stays null if no activity was attached then, and
	 * setupViews then skips all toolbar work.
	 */
	private Toolbar toolbar;


	public Toolbar getToolbar() {
		return toolbar;
	}

	public FloatingActionButton getFab() {
		return fab;
	}

	/**
	 * Set in onCreate and read again in each onResume, since MainActivity may create its FAB after
	 * this fragment.
	 */
	private FloatingActionButton fab;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no activity, toolbar and fab stay null and the shared toolbar strip is left as it
		// is.
		if (getActivity() != null){
			MainActivity  activity = (MainActivity) getActivity();
			fab = activity.getFab();
			toolbar = activity.getToolbar();
			LinearLayout toolbarContent =
					(LinearLayout) getActivity().findViewById(R.id.toolbar_content);
			if (toolbarContent != null){
				// Clears views a previous screen placed in the shared toolbar strip, such as a
				// list screen's filter bar.
				toolbarContent.removeAllViews();
			}
		}
	}

	protected void onFabClick(){

	}

	@Override
	public void onResume() {
		super.onResume();
		// A screen restored with the activity is created before MainActivity has its FAB
		fab = ((MainActivity) getActivity()).getFab();
		// Views are set up before the drawer is updated, so the drawer highlight is applied after
		// title, colors and FAB for this screen.
		setupViews();
		updateDrawer();
	}

	private void updateDrawer() {
		// drawer is only set between onAttach and onDetach.
		if (drawer != null){
			drawer.onDrawerItemSelected(getDrawerSelection());
		}
	}

	protected DrawerItem.DrawerItemType getDrawerSelection(){
		// The default null is passed to the drawer listener unchanged.
		return null;
	}

	@Override
	public void onPause() {
		if (fab != null && fab.getTag() == this){
			// The FAB is shared between screens, so the listener is dropped here to keep a paused
			// fragment from receiving clicks; not when the next screen, resumed first, has set its own.
			fab.setOnClickListener(null);
			fab.setTag(null);
		}
		// Runs on every pause, whether or not this fragment owned the FAB.
		KeyboardAwareScroller.hideKeyboard(getActivity());
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// getRefWatcher may give null, in which case the fragment is not tracked for leaks.
		RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
		if (refWatcher != null){
			refWatcher.watch(this);
		}
	}

	protected int getFabIcon(){
		return R.drawable.ic_fab_write;
	}

	protected int getFabColor(Resources resources){
		return resources.getColor(R.color.myAccentColor);
	}

	protected void setupViews(){
		LogUtils.log("BaseFragment setupViewsOnResume1 ");
		int titleResId = getTitleResId();
		// A title id of 0 leaves the current title untouched, -1 clears it, and any other value is
		// used as a string resource.
		if (toolbar != null && titleResId != 0){
			if (titleResId != -1){
				toolbar.setTitle(titleResId);
			} else {
				toolbar.setTitle("");
			}
		}
		if (toolbar != null){
			// Resets color and subtitle, which a previously shown screen may have changed on the
			// shared toolbar.
			toolbar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
			toolbar.setSubtitle("");
		}
		// Hands the primary dark color to the activity through OffsetListener.
		notifyOffsetChanged(getResources().getColor(R.color.myPrimaryDarkColor));
		if (hasFab()){
			LogUtils.log("BaseFragment setupViewsOnResume2 ");
			showFab();
		} else {
			LogUtils.log("BaseFragment setupViewsOnResume3 ");
			hideFab();
		}
		if (getActivity() != null) {
			((MainActivity)getActivity()).setToolbarProgress(isOpaqueHeader() ? 1f : 0f);
		}
		setShadowVisible(true);
	}

	protected void setShadowVisible(boolean visible){
		// Looks the shadow up in the activity layout; INVISIBLE keeps the space the shadow takes.
		getActivity().findViewById(R.id.toolbar_shadow).setVisibility(visible ? View.VISIBLE
				: View.INVISIBLE);
	}

	private OffsetListener offsetListener;
	private DrawerSelectionListener drawer;

	public interface OffsetListener{
		public void onOffsetChanged(int offset);
	}

	protected void notifyOffsetChanged(int i){
		if (offsetListener != null) {
			offsetListener.onOffsetChanged(i);
		}
	}


	protected void setToolbarTitle(String aTitle){
		if (toolbar != null){
			toolbar.setTitle(aTitle);
		}
	}

	protected abstract int getTitleResId();
	protected abstract boolean isOpaqueHeader();
	protected abstract boolean hasFab();


	// Last requested FAB state, checked again when a show/hide animation finishes
	private static boolean fabShown;

	protected void hideFab(){
		fabShown = false;
		if (fab != null) {
			fab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onHidden(FloatingActionButton fab) {
					super.onHidden(fab);
					// A showFab that ran while the hide animation was playing leaves fabShown
					// true, so the FAB is shown again once hidden.
					if (fabShown) {
						showFab();
					}
				}
			});

		}
	}

	protected void showFab(){
		fabShown = true;
		if (fab != null){
			fab.setImageResource(getFabIcon());
			fab.setBackgroundTintList(ColorStateList.valueOf(getFabColor(fab.getResources())));
			// The tag marks this fragment as the FAB owner, which onPause checks before dropping
			// the listener.
			fab.setTag(this);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFabClick();
				}
			});
			fab.show(new FloatingActionButton.OnVisibilityChangedListener() {
				@Override
				public void onShown(FloatingActionButton fab) {
					super.onShown(fab);
					// If hideFab ran during the show animation, the FAB is hidden again once
					// shown.
					if (!fabShown){
						hideFab();
					}
				}
			});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException unless the activity implements these interfaces.
		offsetListener = (OffsetListener) activity;
		drawer = (DrawerSelectionListener) activity;
	}

	@Override
	public void onDetach() {
		// Cleared so notifyOffsetChanged and updateDrawer do nothing while detached.
		offsetListener = null;
		drawer = null;
		super.onDetach();
	}


}
