/*
 * Shows a two-column grid of albums on top of BaseListFragment, which asks this class to load
 * pages from the network or from cache and hands the resulting items back through onItemsLoaded.
 * The network callback passes on only the page number to onNetworkResult and does not use the
 * AlbumResult. The cache callback passes album lists and a change flag to onCacheResult. The
 * adapter built in createAdapter is the state the other overrides share: paging, footer, count and
 * empty-state calls all go through it, so createAdapter has to run before any of them. Tapping an
 * album replaces the container with an AlbumFragment on the back stack.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.AlbumsRequest;
import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.ui.adapters.AlbumListAdapter;
import com.cydeno.flipsi.ui.drawer.DrawerItem.DrawerItemType;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment extends BaseListFragment implements AlbumListAdapter.OnAlbumClickListener {
	private AlbumListAdapter albumAdapter;

	@Override
	protected int getTitleResId() {
		return R.string.albums;
	}

	@Override
	protected int getEmptyTextResId() {
		return R.string.empty_list;
	}

	@Override
	protected boolean hasFab() {
		return false;
	}

	@Override
	protected boolean isOpaqueHeader() {
		return false;
	}

	@Override
	protected int getBackgroundColor() {		
		return Color.parseColor("#eae9ed");
	}
	
	@Override
	protected DrawerItemType getDrawerSelection() {
		return DrawerItemType.PHOTOS;
	}
	

	@Override
	protected LinearLayoutManager createLayoutManager() {
		// GridLayoutManager is a subclass of LinearLayoutManager, so it fits the base return type
		// while laying items out two per row.
		return new GridLayoutManager(getActivity(), 2);
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		// The adapter is kept in a field because setHasMore, getLoadedItemCount, showEmptyState
		// and onItemsLoaded call it directly. They would throw a NullPointerException if called
		// before this method.
		albumAdapter = new AlbumListAdapter(getActivity());
		albumAdapter.setOnAlbumClickListener(this);
		return albumAdapter;
	}
	
	@Override
	protected ArrayList<Integer> getSupportedNetworkIds() {
		// Returns a one-element list, so only network id 3 is reported as supported.
		ArrayList<Integer> networkIds = new ArrayList<Integer>();
		networkIds.add(3);
		return networkIds;
	}


	@Override
	protected void onItemsLoaded(ArrayList<?> itemsList) {
		// A null list is ignored and the adapter keeps what it shows. Otherwise the adapter gets a
		// new ArrayList built from the items.
		if (itemsList != null) {
			ArrayList<Album> albums = new ArrayList<Album>((ArrayList<Album>)itemsList);
			albumAdapter.setAlbums(albums);
		}
	}

	protected AlbumListAdapter setupList() {
		return albumAdapter;
	}

	@Override
	protected void setHasMore(boolean hasMore) {
		albumAdapter.setFooterVisible(hasMore);
		
	}
	
	@Override
	protected int getLoadedItemCount() {
		return albumAdapter.getDataCount();
	}

	@Override
	protected void showEmptyState() {
		albumAdapter.clear();
	}
	
	@Override
	protected void loadAccountPage(final long page, final Account account) {
		// Each call is tagged with "albums_" plus the account's network id, for example
		// "albums_3", so requests for different networks carry distinct tags.
		AlbumsRequest request = new AlbumsRequest(16L, page, account);
		FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).execute(request, "albums_" + account.getNetworkId(), -1L,
				new RequestCallback() {
					@Override
					public void onRequestFailure(ServiceException e) {
						// Failures are reported with the account's network id, so the base class
						// learns which network failed.
						onNetworkFailure(account.getNetworkId(), e);
					}
					@Override
					public void onRequestSuccess(Object result) {
						onAlbumsLoaded((AlbumResult) result);
					}
					
					public void onAlbumsLoaded(AlbumResult result) {
						onNetworkResult(page); 
					};
				});
		
	}
	
	@Override
	protected void loadCachedPage(final long page, ArrayList<Integer> networkIds) {
		// Cached albums for the given networks arrive through this callback rather than as a
		// return value.
		FlipsiWebSManager.getInstance(getActivity()).getAlbumsFromCache(page, networkIds, true, new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				// A missing message or payload is reported as a null list with contentChanged
				// false.
				if (msg == null || msg.obj == null) {
					onCacheResult(null, page, false);
				} else {
					ArrayList<Album> albums = new ArrayList<Album>((List<Album>)msg.obj);
					// arg1 carries the change flag: 1 means the cached content changed, and any
					// other value means it did not.
					boolean contentChanged = (msg.arg1 == 1);
					onCacheResult(albums, page, contentChanged);
				}
				// Returning false reports that this callback did not consume the message.
				return false;
			}
		});
	}
	
	@Override
	public void onAlbumClick(Album album, View view) {
		AlbumFragment albumFragment = AlbumFragment.newInstance(album);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		// Because of replace plus addToBackStack, pressing back removes the AlbumFragment and
		// restores this grid.
		ft.replace(R.id.container, albumFragment, "AlbumFragment");	
		ft.addToBackStack("PhotoAlbumsFragment");
		ft.commit();
		
	}
	
	
}
