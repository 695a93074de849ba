/*
 * Reuses MessagesFragment's dialog list in archive mode. The adapter is switched to archive mode
 * after the base class sets up the list, loads come only from the cache, and every reload is
 * forced. The drawer update, options menu, floating button and shared-element transitions are
 * turned off.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.cydeno.flipsi.R;

import java.util.ArrayList;

public class ArchiveFragment extends MessagesFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}
	
	@Override
	protected void bindViews(View v) {
		super.bindViews(v);
		emptyText.setText(R.string.empty_list);	
	}

	@Override
	protected void updateDrawer() {
	}

	@Override
	protected void setupRecyclerView() {
		super.setupRecyclerView();
		adapter.setArchiveMode(true);
	}

	@Override
	protected void reloadDialogs(boolean force) {
		// The caller's flag is ignored, so the base reload always runs as forced.
		super.reloadDialogs(true);
	}

	@Override
	protected void addSharedElementTransitions(Fragment nextFragment, FragmentTransaction transaction, View headerView) {
		// NO-OP
	}
	
	
	@Override
	protected void loadDialogs(long page, ArrayList<Integer> networkIds) {
		// Passes true to loadDialogsFromCache.
		loadDialogsFromCache(page, networkIds, true);
	}

	@Override
	protected int getTitleResId() {
		return R.string.in_archive;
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
