/*
 * Screen that lists chat backgrounds in a three-column grid and saves the tapped one for the
 * dialog id given in its arguments, then returns to the previous screen. Backgrounds are gathered
 * off the UI thread from bundled assets, downloaded packets and an external storage folder. The
 * menu opens the store or starts an ImageChooserManager for gallery or camera; the result comes
 * back through onActivityResult and onImageChosen, which adds the image to the grid. Chooser type
 * and media path are kept in the saved state so a chooser rebuilt after recreation can still
 * finish a pending pick.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.ui.adapters.BackgroundAdapter;
import com.kbeanie.imagechooser.api.ChooserType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ChooseBackgroundFragment extends BaseFragment implements BackgroundAdapter.BackgroundClickListener,com.kbeanie.imagechooser.api.ImageChooserListener {

	private BackgroundAdapter adapter;
	private RecyclerView recyclerView;

	private TextView emptyView;
	private int chooserType;
	private String mediaPath;
	private com.kbeanie.imagechooser.api.ImageChooserManager chooser;
	/**
	 * Relative folder used both as the chooser's folder and as the external storage location
	 * scanned for backgrounds.
	 */
	protected static final String backgroundsDir =
			"Flipsi" + File.separator + "backgrounds";

	/**
	 * The dialog id is read back in onBackgroundClick to save the choice for that dialog.
	 */
	public static Fragment newInstance(String dialogId) {
		Fragment fragment = new ChooseBackgroundFragment();
		Bundle args = new Bundle(1);
		args.putString("dialog_id", dialogId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for the store, gallery and camera menu items.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_album, container, false);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		emptyView = (TextView) rootView.findViewById(R.id.tvEmptyText);

		setupGrid();

		// Restores chooser type and media path before any pending activity result arrives.
		restoreState(savedInstanceState);
		loadBackgrounds();
		return rootView;
	}

	private void setupGrid() {
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
		recyclerView.setLayoutManager(gridLayoutManager);
		adapter = new BackgroundAdapter(getActivity());
		adapter.setListener(this);
		recyclerView.setAdapter(adapter);
	}

	// Background location types: 1 - bundled assets, 2 - downloaded packets, 3 - external storage
	private void loadBackgrounds() {
		new AsyncTask<Void, Void, ArrayList<Background>>() {
			@Override
			protected ArrayList<Background> doInBackground(Void... params) {
				ArrayList<Background> images = new ArrayList<>();
				// Returning null when detached; onPostExecute then returns early if still
				// detached.
				if (getActivity() == null){
					return null;
				}
				try {
					// Each asset subfolder is taken as one background with a same-named image
					// inside; a folder "sea" gives backgrounds/sea/sea.jpg.
					String[] oldAssets = getActivity().getAssets().list("backgrounds");
					for (String name: oldAssets){
						String path = "backgrounds" + File.separator + name;
						String backgroundPath = path + File.separator + name + ".jpg";
						images.add(new Background(backgroundPath, 1));
					}

					File newDirBundle = new File(getActivity().getFilesDir().getAbsolutePath()
							+ File.separator + "packets");
					// File.list gives null when the packets folder does not exist.
					String[] newAssets = newDirBundle.list();
					if (newAssets != null){
						for (String packed: newAssets){
							File packetFolder = new File(newDirBundle.getAbsolutePath()
									+ File.separator + packed);
							String[] background = packetFolder.list();
							// A packet counts only when one of its entries is the
							// "backgrounds" folder. Only the first name inside that folder becomes
							// a background.
							if (background != null && background.length > 0
									&& Arrays.asList(background).contains("backgrounds")){
								File backgroundFolder = new File(packetFolder.getAbsolutePath()
										+ File.separator + "backgrounds");
								String[] bgName = backgroundFolder.list();
								if (bgName != null && bgName.length > 0){
									// A packet p1 holding backgrounds/forest gives
									// .../packets/p1/backgrounds/forest/forest.jpg.
									String bgPath = backgroundFolder.getAbsolutePath()
											+ File.separator + bgName[0] + File.separator
											+ bgName[0] + ".jpg";
									images.add(new Background(bgPath, 2));
								}
							}
						}
					}
					File extStorageDirectory = new File(Environment.getExternalStorageDirectory()
							+ File.separator + backgroundsDir);
					File[] fileList = extStorageDirectory.listFiles();
					if (fileList != null){
						// Every entry of the external folder is added without any check on its
						// type.
						for (File file: fileList){
							images.add(new Background(file.getAbsolutePath(), 3));
						}
					}
				} catch (IOException e){
					e.printStackTrace();
				}
				return images;
			}

			@Override
			protected void onPostExecute(ArrayList<Background> aBackgrounds) {
				if (getActivity() == null){
					return;
				}
				// Appended to the adapter's list; the empty text shows only when nothing was
				// found.
				adapter.addBackgrounds(aBackgrounds);
				emptyView.setVisibility(aBackgrounds.size() > 0 ? View.GONE : View.VISIBLE);
			}
		}.execute();
	}

	private void startChooser(int intentType){
		// Kept so recreateChooser can build the same kind of chooser after recreation.
		chooserType = intentType;
		chooser = new com.kbeanie.imagechooser.api.ImageChooserManager(this,
				intentType , ChooseBackgroundFragment.backgroundsDir, false);
		chooser.setImageChooserListener(this);
		String imagePath;
		try {
			imagePath= chooser.choose();
			// Stored and saved with instance state so a recreated chooser can be reinitialized
			// with it.
			mediaPath = imagePath;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("chooser_type", chooserType);
		outState.putString("media_path", mediaPath);
		super.onSaveInstanceState(outState);
	}

	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("chooser_type")) {
				chooserType = savedInstanceState
						.getInt("chooser_type");
			}
			if (savedInstanceState.containsKey("media_path")) {
				mediaPath = savedInstanceState.getString("media_path");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// gallery pick and camera capture request codes
			case ChooserType.REQUEST_PICK_PICTURE:
			case ChooserType.REQUEST_CAPTURE_PICTURE:
				if (resultCode == Activity.RESULT_OK) {
					// The chooser is null when the fragment was recreated while the picker or
					// camera was open, so it is rebuilt from the restored type and path.
					if (chooser == null) {
						recreateChooser();
					}
					chooser.submit(requestCode, data);
				}
				// Cancelled or failed picks are ignored.
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;

		}
	}

	@Override
	public void onImageChosen(final com.kbeanie.imagechooser.api.ChosenImage image) {
		// Adapter and toast work is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (image != null) {
					final String pathSplit = image.getFilePathOriginal();
					if (pathSplit != null) {
						// Chosen images get location type 3, the same as files found in the
						// external folder.
						Background background = new Background(pathSplit, 3);
						adapter.addBackground(background);
					} else {
						onError("No image file");
					}
				} else {
					onError("No image");
				}
			}
		});
	}

	@Override
	public void onError(final String s) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity().getApplicationContext(), s, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void recreateChooser() {
		chooser = new com.kbeanie.imagechooser.api.ImageChooserManager(this,
				chooserType , ChooseBackgroundFragment.backgroundsDir, false);
		chooser.setImageChooserListener(this);
		// Gives the rebuilt chooser the path from before recreation.
		chooser.reinitialize(mediaPath);
	}

	@Override
	public void onBackgroundClick(Background aBackground) {
		// Saved per dialog id, then the screen is popped back to the one that opened it.
		AppPrefs.saveBackground(aBackground, getArguments().getString("dialog_id"), getActivity());
		getFragmentManager().popBackStack();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflated with the activity's menu inflater rather than the one passed in.
		getActivity().getMenuInflater().inflate(R.menu.background_choose_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = true;
		switch (item.getItemId()){
			case R.id.action_store:
				// The store may offer downloadable packets, which loadBackgrounds reads from the
				// packets folder.
				ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.STORE, getFragmentManager());
				break;
			case R.id.action_gallery:
				startChooser(ChooserType.REQUEST_PICK_PICTURE);
				break;
			case R.id.action_camera:
				startChooser(ChooserType.REQUEST_CAPTURE_PICTURE);
				break;
			default:
				// Unhandled items fall back to the default handling and its result.
				found = super.onOptionsItemSelected(item);
		}
		return found;
	}

	@Override
	protected int getTitleResId() {
		return R.string.choose_chat_bg;
	}

	@Override
	protected boolean isOpaqueHeader() {
		// Gives setupViews a toolbar progress of 1.
		return true;
	}

	@Override
	protected boolean hasFab() {
		// Makes setupViews hide the shared FAB on this screen.
		return false;
	}
}
