/*
 * Drives a RecyclerView that edits a user profile: a header with avatar and background, text
 * fields, a country picker with a dependent city field, a photo strip and per-field privacy
 * spinners. Rows are ProfileItem objects kept in a SortedList ordered by ItemType ordinal, and
 * that ordinal is also the view type that picks each row's layout and holder. loadProfile fills
 * the list, and each bind copies an item into its holder. Per-holder TextChangeWatcher and
 * PrivacySelectionListener instances write user edits back into the item at the holder's last
 * bound position, and they are muted by the binding flag while a bind runs. Header and photo
 * buttons are passed on to the EditProfileCallback set by setCallback.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.rockerhieu.emojicon.TintableImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Row state lives only in the ProfileItem objects; holders keep views plus the position their
 * listeners write to, refreshed on every bind.
 */
public class EditProfileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Sorted by ItemType ordinal, so rows appear in enum order whatever order they are added in.
	 * The SortedListAdapterCallback passes each insert and removal on to this adapter as a notify
	 * call.
	 */
	protected final SortedList<ProfileItem> items;
	/**
	 * May be null; every click handler checks it before calling.
	 */
	protected EditProfileCallback callback;
	// suppresses listener callbacks while holders are being bound
	private boolean binding;
	/**
	 * One gray tint shared by the icons of edit-text and country rows; the empty state set matches
	 * every view state.
	 */
	private final ColorStateList tintColors;

	public interface EditProfileCallback {
		public void onBackgroundClick();

		public void onPhotoClick();

		public void onAddPhotoClick();
	}

	public EditProfileListAdapter() {
		items = new SortedList<ProfileItem>(ProfileItem.class, new SortedListAdapterCallback<ProfileItem>(this) {
			@Override
			public int compare(ProfileItem o1, ProfileItem o2) {
				return compareItems(o1, o2);
			}

			@Override
			public boolean areItemsTheSame(ProfileItem item1, ProfileItem item2) {
				return sameItem(item1, item2);
			}

			@Override
			public boolean areContentsTheSame(ProfileItem oldItem, ProfileItem newItem) {
				return sameContents(oldItem, newItem);
			}

			// Ordinals are small non-negative ints, so the subtraction cannot overflow. Example:
			// PHOTO (0) against EMAIL (7) gives -7, so the header sorts first; two rows of the
			// same type compare as equal.
			public int compareItems(ProfileItem a, ProfileItem b) {
				return a.type.ordinal() - b.type.ordinal();
			}

			public boolean sameContents(ProfileItem item1, ProfileItem item2) {
				return item1.title.equals(item2.title)
						&& item1.value.equals(item2.value);
			}

			// Among rows that compare equal, SortedList uses this to decide whether an added row
			// replaces an existing one; a row counts as the same only when type, title and value
			// all match.
			public boolean sameItem(ProfileItem item1, ProfileItem item2) {
				return item1.type == item2.type
						&& item1.title.equals(item2.title)
						&& item1.value.equals(item2.value);
			}
		});
		tintColors = createDefaultTint();
	}

	/**
	 * Called once, from the constructor, and open to override by subclasses.
	 */
	protected ColorStateList createDefaultTint() {
		return new ColorStateList(new int[][] {new int[0]}, new int[] {Color.GRAY});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder ret = null;
		// View types are ItemType ordinals (see getItemViewType), so values()[viewType] turns one
		// back into its type.
		final ProfileItem.ItemType type = ProfileItem.ItemType.values()[viewType];
		switch(type) {
			case PHOTO: {
				ret = createPhotoViewHolder(parent);
				break;
			}
			case PHOTOS: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_photos_item, parent, false);
				// Each holder gets its own listener instance, because the listener stores the
				// position of the row it writes to.
				ret = new PhotosViewHolder(view, new PrivacySelectionListener());
				break;
			}
			// These two types share a large text layout with no icon and no privacy spinner.
			case FLIPSI_NAME:
			case STATUS: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_big_et_item, parent, false);
				ret = new TextInputViewHolder(view, new TextChangeWatcher());
				break;
			}
			// These types share one layout with icon, text field and privacy spinner, each holder
			// with its own watcher and listener.
			case EMAIL:
			case PHONE:
			case LAST_NAME:
			case FIRST_NAME:
			case SKYPE:
			case VIBER:
			case VIDEO:
			case CITY:
			case SITE: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_et_item, parent, false);
				ret = new EditTextViewHolder(view, new TextChangeWatcher(), new PrivacySelectionListener());
				break;
			}
			case COUNTRY: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_spinner_item, parent, false);
				ret = new SpinnerViewHolder(view, new PrivacySelectionListener());
				break;
			}
			// This row has no listeners; its contents are fixed at bind time.
			case BIRTHDAY: {
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_title_text_list_item, parent, false);
				ret = new IconTextViewHolder(view);
				break;
			}
		}
		return ret;
	}

	/**
	 * Header holder creation is split out so subclasses can return a different holder.
	 */
	protected RecyclerView.ViewHolder createPhotoViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_profile_photo_item, parent, false);
		return new PhotoViewHolder(view);
	}

	/**
	 * The casts below rely on onCreateViewHolder having built the holder class that matches the
	 * same type, which holds because both switch on the same ordinal.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ProfileItem item = items.get(position);
		switch(item.type) {
			case PHOTO: {
				bindPhoto(item.photoUrl, item.networkId, item.background, holder);
				break;
			}
			case PHOTOS: {
				bindPhotosViewHolder((PhotosViewHolder)holder, item);
				break;
			}
			case FLIPSI_NAME:
			case STATUS: {
				bindBigEditTextViewHolder((TextInputViewHolder)holder, item);
				break;
			}
			case EMAIL:
			case PHONE:
			case LAST_NAME:
			case FIRST_NAME:
			case CITY:
			case SITE:
			case VIBER:
			case SKYPE:
			case VIDEO: {
				bindEditTextViewHolder((EditTextViewHolder)holder, item);
				break;
			}
			case COUNTRY: {
				bindSpinnerViewHolder((SpinnerViewHolder)holder, item);
				break;
			}
			case BIRTHDAY: {
				bindIconTextViewHolder((IconTextViewHolder)holder);
				break;
			}
		}
	}

	/**
	 * The avatar is drawn by User.bindAvatar using the network id. A saved background is loaded
	 * from app assets when its folder type is 1, or from a file path when it is 2; any other
	 * folder type leaves the image view as it was.
	 */
	protected void bindPhoto(String photoUrl, int network, Background background, RecyclerView.ViewHolder holder) {
		PhotoViewHolder vh = (PhotoViewHolder) holder;
		User.bindAvatar(photoUrl, false, false, network,
						vh.photoBox, vh.photo, vh.icon, null,
						vh.networkIconSmall, vh.networkIconColor);
		if (background != null) {
			Picasso picasso = Picasso.with(holder.itemView.getContext().getApplicationContext());
			RequestCreator creator = null;
			int type = background.getFolderType();
			String path = background.getPath();
			switch (type) {
				case 1:
					creator = picasso.load("file:///android_asset/" + path);
					break;
				case 2:
					File file = new File(path);
					creator = picasso.load(file);
					break;
			}
			if (creator != null) {
				// The image already shown stays as the placeholder, so a recycled header keeps its
				// old picture until the new one loads.
				creator.placeholder(vh.background.getDrawable());
				creator.into(vh.background);
			}
		} else {
			// darken the network colour for the header background
			int backgroundColor = vh.networkIconColor.getColor(network, 0);
			float[] hsv = new float[3];
			Color.colorToHSV(backgroundColor, hsv);
			hsv[2] -= 0.2f;
			backgroundColor = Color.HSVToColor(hsv);
			vh.background.setBackgroundColor(backgroundColor);
		}
	}

	/**
	 * The strip is rebuilt from scratch on every bind: all tiles are removed, then one is inflated
	 * per photo.
	 */
	private void bindPhotosViewHolder(PhotosViewHolder vh, ProfileItem item) {
		binding = true;
		vh.photosContainer.removeAllViews();
		if (item.photos != null) {
			final Context context = vh.itemView.getContext();
			int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			int maxItemWidth = (int) DisplayUtils.dpToPx(150f, context);
			// Up to two photos leave room for the add button. Example: a 1080 px screen with 2
			// photos gives 1080 / 3 = 360 px per tile; with 3 photos the button is hidden and 1080
			// / 3 = 360 px again; any width is then capped at 150 dp.
			boolean canAddMore = item.photos.size() <= 2;
			int itemWidth = canAddMore ? (screenWidth / (item.photos.size()+1)) : (screenWidth / item.photos.size());
			itemWidth = itemWidth > maxItemWidth ? maxItemWidth : itemWidth;
			LogUtils.log("EditProfileListAdapter onBindPhotosViewHolder size=" + item.photos.size() + " width=" + screenWidth + " itemWidth=" + itemWidth);

			vh.addButton.setVisibility(canAddMore ? View.VISIBLE : View.GONE);
			// The add button takes the same width as a photo tile, set straight on its existing
			// layout params.
			vh.addButton.getLayoutParams().width = itemWidth;

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (final Photo photo: item.photos) {
				View photoView = inflater.inflate(R.layout.edit_profile_photo, vh.photosContainer, false);
				ImageView image = (ImageView) photoView.findViewById(R.id.image);
				photoView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT));
				vh.photosContainer.addView(photoView);
				Picasso.with(context.getApplicationContext()).load(photo.getImage_s())
						.centerCrop().fit().placeholder(R.drawable.photo_profile_placeholder).into(image);
				// Tapping a tile removes that photo at once, which rebinds this row without it.
				photoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removePhoto(photo);
					}
				});
			}
		}
		// The position is refreshed here because a recycled holder may now show a different row.
		vh.privacyListener.setPosition(vh.getAdapterPosition());
		// Privacy values 1 to 3 map to spinner indexes 0 to 2, in the order setupPrivacySpinner
		// adds the options.
		vh.privacySpinner.setSelection(item.privacy -1);
		binding = false;
	}

	private void bindEditTextViewHolder(EditTextViewHolder vh, ProfileItem item) {
		// Set before setText and setSelection, because setText fires the TextWatcher synchronously
		// and it would otherwise write into the item.
		binding = true;
		LogUtils.log("EditProfileListAdapter onBindEditTextViewHolder value=" + item.value + " error=" + item.error);
		vh.icon.setImageResource(item.iconRes);
		vh.icon.setColorFilter(tintColors);
		vh.inputLayout.setHint(item.title);
		if (item.value != null && vh.inputLayout.getEditText() != null) {
			// Text the field already shows is not set again, which would move the cursor.
			if (!item.value.equals(vh.inputLayout.getEditText().getText().toString())) vh.inputLayout.getEditText().setText(item.value);
			// The PHONE field is shown but cannot be edited.
			vh.inputLayout.getEditText().setEnabled(item.type != ProfileItem.ItemType.PHONE);
		}
		// A null error clears any error shown before on a recycled holder.
		vh.inputLayout.setError(item.error);
		vh.watcher.setPosition(vh.getAdapterPosition());
		// INVISIBLE rather than GONE keeps the spinner's space, so rows with and without privacy
		// line up.
		vh.privacySpinner.setVisibility(item.privacy != 0 ? View.VISIBLE : View.INVISIBLE);
		vh.privacyListener.setPosition(vh.getAdapterPosition());
		if (item.privacy != 0) {
			vh.privacySpinner.setSelection(item.privacy - 1);
		}

		binding = false;
	}

	private void bindBigEditTextViewHolder(TextInputViewHolder vh, ProfileItem item) {
		binding = true;
		LogUtils.log("EditProfileListAdapter onBindBigEditTextViewHolder value=" + item.value + " error=" + item.error);
		vh.inputLayout.setHint(item.title);
		if (item.value != null && vh.inputLayout.getEditText() != null) {
			if (!item.value.equals(vh.inputLayout.getEditText().getText().toString())) vh.inputLayout.getEditText().setText(item.value);
		}
		vh.inputLayout.setError(item.error);
		vh.watcher.setPosition(vh.getAdapterPosition());

		binding = false;
	}

	private void bindSpinnerViewHolder(SpinnerViewHolder vh, ProfileItem item) {
		binding = true;

		vh.icon.setImageResource(item.iconRes);
		vh.icon.setColorFilter(tintColors);
		vh.title.setText(item.title);
		// A linear search matches the stored country code against the spinner entries. With an
		// empty value no selection is made, so the spinner keeps whatever it showed before.
		if (!item.value.isEmpty()) {
			SpinnerAdapter adapter = vh.countrySpinner.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				CountryItem country = (CountryItem)adapter.getItem(i);
				if (item.value.equals(country.code)) {
					vh.countrySpinner.setSelection(i);
					break;
				}
			}
		}
		vh.privacySpinner.setVisibility(item.privacy != 0 ? View.VISIBLE : View.INVISIBLE);
		vh.privacyListener.setPosition(vh.getAdapterPosition());
		if (item.privacy != 0) {
			vh.privacySpinner.setSelection(item.privacy - 1);
		}

		binding = false;
	}

	/**
	 * Shows a fixed icon and fixed texts; the row's ProfileItem is not read.
	 */
	private void bindIconTextViewHolder(IconTextViewHolder holder) {
		holder.icon.setImageResource(R.drawable.ic_phone_vector);
		ColorStateList tintColors = new ColorStateList(new int[][] {new int[0]}, new int[] {Color.GRAY});
		holder.icon.setColorFilter(tintColors);
		holder.primaryText.setText("vbnvbnv");
		holder.secondaryText.setText("Wdeed nfdg4 tvbnv");
	}

	@Override
	public int getItemViewType(int position) {
		// The enum ordinal doubles as the view type; onCreateViewHolder reverses it.
		return items.get(position).type.ordinal();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * The list is cleared first, so calling this again replaces the rows rather than adding to
	 * them. Every profile gets the header row; only network id 0 also gets the basic text fields.
	 */
	public void loadProfile(User user, Account account, Context context) {
		items.clear();
		// The background is stored per user id, so each account keeps its own header image.
		Background background = AppPrefs.loadBackground(user.getUid(), context);
		ProfileItem item = new ProfileItem(ProfileItem.ItemType.PHOTO);
		item.networkId = user.getNetworkId();
		item.photoUrl = user.getPhotoUrl();
		item.background = background;
		items.add(item);
		switch (user.getNetworkId()) {
			case 0: {
				addBasicFields(user, account, context);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Null account values become "", since bind code and the SortedList callbacks call equals on
	 * value.
	 */
	protected void addBasicFields(User user, Account account, Context context) {
		ProfileItem item = new ProfileItem(ProfileItem.ItemType.FIRST_NAME);
		item.title = context.getString(R.string.name);
		item.value = account.getFirst_name() != null ? account.getFirst_name() : "";
		item.iconRes = R.drawable.ic_person_vector;
		items.add(item);

		item = new ProfileItem(ProfileItem.ItemType.EMAIL);
		item.title = context.getString(R.string.email);
		item.value = account.getEmail() != null ? account.getEmail() : "";
		item.iconRes = R.drawable.ic_email_vector;
		items.add(item);
	}

	public void setCallback(EditProfileCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns the live ProfileItem objects in sorted order, without the header, so edits made in
	 * the list are already in them.
	 */
	public ArrayList<ProfileItem> getNonPhotoItems() {
		ArrayList<ProfileItem> ret = new ArrayList<>();
		for (int i=0;i<items.size();i++) {
			ProfileItem item = items.get(i);
			if (item.type != ProfileItem.ItemType.PHOTO) {
				ret.add(item);
			}
		}
		return ret;
	}

	/**
	 * Marks every row of the given type. The error stays shown until the next edit in that field,
	 * which clears it in TextChangeWatcher.
	 */
	public void setErrorForType(String error, ProfileItem.ItemType type) {
		for (int i=0;i<items.size();i++) {
			ProfileItem item = items.get(i);
			if (item.type == type) {
				item.error = error;
				notifyItemChanged(i);
			}
		}
	}

	/**
	 * Only the first PHOTOS row receives the photo, creating its list on first use; if there is no
	 * PHOTOS row, nothing happens.
	 */
	public void addPhoto(String access_key, String image_s) {
		for (int i=0;i<items.size();i++) {
			ProfileItem item = items.get(i);
			if (item.type == ProfileItem.ItemType.PHOTOS) {
				Photo photo = new Photo();
				photo.setAccess_key(access_key);
				photo.setImage_s(image_s);
				if (item.photos == null) {
					item.photos = new ArrayList<>();
				}
				item.photos.add(photo);
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Removal goes through ArrayList.remove(Object), which matches by equals; the row is then
	 * rebound to rebuild its strip.
	 */
	private void removePhoto(Photo photo) {
		for (int i=0;i<items.size();i++) {
			ProfileItem item = items.get(i);
			if (item.type == ProfileItem.ItemType.PHOTOS) {
				item.photos.remove(photo);
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Holder for the header row with avatar, network icon, background image and the change-photo
	 * and change-background buttons.
	 */
	private class PhotoViewHolder extends RecyclerView.ViewHolder {
		private final ViewGroup photoBox;
		private final ImageView photo;
		private final ImageView icon;
		private final TextView changePhotoButton;
		private final TextView changeBackgroundButton;
		private final ImageView background;
		/**
		 * Both arrays are indexed by network id and are read in bindPhoto.
		 */
		private final TypedArray networkIconSmall;
		private final TypedArray networkIconColor;

		public PhotoViewHolder(View view) {
			super(view);
			Resources res = view.getResources();
			networkIconSmall = res.obtainTypedArray(R.array.networkIconSmall);
			networkIconColor = res.obtainTypedArray(R.array.networkIconColor);
			background = (ImageView) view.findViewById(R.id.ivBackground);
			photoBox = (ViewGroup) view.findViewById(R.id.include_photo_box);
			photo = (ImageView) view.findViewById(R.id.ivPhoto);
			icon = (ImageView) view.findViewById(R.id.ivIcon);
			changePhotoButton = (TextView) view.findViewById(R.id.btnChangePhoto);
			changeBackgroundButton = (TextView) view.findViewById(R.id.btnChangeBg);

			// Photo and icon sizes are fractions of the box height taken from the layout. Example:
			// a 200 px box gives a 184 px photo and a 50 px icon.
			int photoBoxSize = photoBox.getLayoutParams().height;
			int photoSize = (int)(photoBoxSize * 0.92f);
			int iconSize = (int)(photoBoxSize * 0.25f);
			photo.getLayoutParams().height = photoSize;
			photo.getLayoutParams().width = photoSize;
			icon.getLayoutParams().height = iconSize;
			icon.getLayoutParams().width = iconSize;

			changePhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (callback != null) {
						callback.onPhotoClick();
					}
				}
			});
			changeBackgroundButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (callback != null) {
						callback.onBackgroundClick();
					}
				}
			});
		}
	}

	/**
	 * Holder for the photo strip, its add button and one privacy spinner for the whole strip.
	 */
	private class PhotosViewHolder extends RecyclerView.ViewHolder {
		private final LinearLayout photosContainer;
		private final Spinner privacySpinner;
		public final PrivacySelectionListener privacyListener;
		private final View addButton;

		public PhotosViewHolder(View view, PrivacySelectionListener listener) {
			super(view);
			privacyListener = listener;
			photosContainer = (LinearLayout) view.findViewById(R.id.photos);
			addButton = view.findViewById(R.id.addPhoto);
			privacySpinner = (Spinner) view.findViewById(R.id.spPrivacy);

			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (callback != null) {
						callback.onAddPhotoClick();
					}
				}
			});

			setupPrivacySpinner(privacySpinner);

			privacySpinner.setOnItemSelectedListener(listener);
		}
	}

	/**
	 * Holder for the large text rows; it keeps only the input layout and the watcher attached to
	 * its EditText.
	 */
	private class TextInputViewHolder extends RecyclerView.ViewHolder {
		private TextChangeWatcher watcher;
		private final TextInputLayout inputLayout;

		public TextInputViewHolder(View view, TextChangeWatcher watcher) {
			super(view);
			this.watcher = watcher;
			inputLayout = (TextInputLayout) view.findViewById(R.id.textInput);
			if (inputLayout.getEditText() != null) {
				inputLayout.getEditText().addTextChangedListener(watcher);
			}
		}
	}

	/**
	 * Holder for icon, text and privacy rows; the watcher and privacy listener are attached once
	 * here and only have their positions updated on bind.
	 */
	private class EditTextViewHolder extends RecyclerView.ViewHolder {
		private final TextChangeWatcher watcher;
		private final TextInputLayout inputLayout;
		private final TintableImageView icon;
		private final Spinner privacySpinner;
		public final PrivacySelectionListener privacyListener;

		public EditTextViewHolder(View view, TextChangeWatcher watcher, PrivacySelectionListener privacyListener) {
			super(view);
			this.privacyListener = privacyListener;
			this.watcher = watcher;
			icon = (TintableImageView) view.findViewById(R.id.ivIcon);
			inputLayout = (TextInputLayout) view.findViewById(R.id.textInput);
			privacySpinner = (Spinner) view.findViewById(R.id.spPrivacy);
			if (inputLayout.getEditText() != null) {
				inputLayout.getEditText().addTextChangedListener(watcher);
			}

			setupPrivacySpinner(privacySpinner);

			privacySpinner.setOnItemSelectedListener(privacyListener);
		}

	}

	/**
	 * Each holder builds its own country list, so the work here runs once per created holder, not
	 * per bind.
	 */
	private class SpinnerViewHolder extends RecyclerView.ViewHolder {
		private final TintableImageView icon;
		private final TextView title;
		private final Spinner countrySpinner;
		private final Spinner privacySpinner;
		private final PrivacySelectionListener privacyListener;

		public SpinnerViewHolder(View view, PrivacySelectionListener privacySelectionListener) {
			super(view);
			privacyListener = privacySelectionListener;

			icon = (TintableImageView) view.findViewById(R.id.ivIcon);
			title = (TextView) view.findViewById(R.id.tvTitle);
			countrySpinner = (Spinner) view.findViewById(R.id.spinner);
			privacySpinner = (Spinner) view.findViewById(R.id.spPrivacy);

			// The resource holds comma-separated country codes; each name comes from Locale in the
			// device's default language.
			String codes = view.getResources().getString(R.string.country_codes);
			ArrayList<CountryItem> countries = new ArrayList<>();
			for(String code: codes.split(",")) {
				countries.add(new CountryItem(code));
			}

			LogUtils.log("EditProfileListAdapter SpinnerViewHolder countries=" + countries.size());
			Collections.sort(countries, new Comparator<CountryItem>() {
				@Override
				public int compare(CountryItem lhs, CountryItem rhs) {
					return lhs.name.compareToIgnoreCase(rhs.name);
				}
			});
			// Both the closed view and the dropdown rows come from createItemView, which ignores
			// convertView and inflates a new view each time.
			ArrayAdapter<CountryItem> adapter = new ArrayAdapter<CountryItem>(view.getContext(), android.R.layout.simple_spinner_dropdown_item) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					return createItemView(position, convertView, parent);
				}

				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					return createItemView(position, convertView, parent);
				}

				private View createItemView(int position, View convertView, ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
					TextView textView = ((TextView) v.findViewById(android.R.id.text1));
					int p = (int) DisplayUtils.dpToPx(4f, getContext());
					textView.setPadding(p, 0, p, 0);
					CountryItem country = getItem(position);
					// the first entry is the "choose country" prompt, shown as a hint
					if (position == 0) {
						textView.setText("");
						textView.setHint(country.name);
					} else {
						textView.setText(country.name);
					}
					return v;
				}
			};
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The prompt is added before the sorted countries, so it always sits at index 0 with
			// an empty code.
			adapter.add(new CountryItem("", view.getResources().getString(R.string.choose_country)));
			adapter.addAll(countries);

			countrySpinner.setAdapter(adapter);
			// This listener does not check binding, so a selection made during bind also runs it
			// and writes the chosen code into the country item.
			countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ProfileItem country = null;
					ProfileItem city = null;
					// Both rows are found by scanning the list; with duplicates the last match
					// wins.
					for (int i=0;i<items.size();i++) {
						ProfileItem item = items.get(i);
						if (item.type == ProfileItem.ItemType.CITY) {
							city = item;
						} else if (item.type == ProfileItem.ItemType.COUNTRY) {
							country = item;
						}
					}
					// a chosen country adds a city field, the prompt entry removes it
					if (position != 0) {
						country.value = ((CountryItem)parent.getAdapter().getItem(position)).code;
						if (city == null) {
							city = new ProfileItem(ProfileItem.ItemType.CITY);
							city.title = view.getResources().getString(R.string.city);
							city.value = "";
							// CITY sorts directly after COUNTRY, so the new city row appears just
							// below the country row. The rows below it are bound again, so their
							// watchers write to their own items at the new positions.
							items.add(city);
							notifyItemRangeChanged(0, items.size(), Boolean.TRUE);
						}
					} else {
						country.value = "";
						if (city != null) {
							items.remove(city);
							notifyItemRangeChanged(0, items.size(), Boolean.TRUE);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			setupPrivacySpinner(privacySpinner);

			privacySpinner.setOnItemSelectedListener(privacyListener);
		}
	}

	/**
	 * The order of the three options fixes the mapping from spinner index to privacy value: index
	 * 0 is show all (1), 1 is VIP only (2), 2 is nobody (3).
	 */
	private void setupPrivacySpinner(Spinner privacySpinner) {
		ArrayAdapter<PrivacyOption> adapterPrivacy = new ArrayAdapter<PrivacyOption>(privacySpinner.getContext(), android.R.layout.simple_spinner_dropdown_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The closed spinner shows only the icon, multiplied with light gray; the dropdown
				// shows the text label.
				ImageView imageView = new ImageView(getContext());
				Drawable drawable = getContext().getResources().getDrawable(getItem(position).iconRes);
				drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
				imageView.setImageDrawable(drawable);
				return imageView;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
				((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).labelRes);
				return v;
			}
		};
		adapterPrivacy.add(new PrivacyOption(R.drawable.ic_priv_all_vector, R.string.priv_show_all));
		adapterPrivacy.add(new PrivacyOption(R.drawable.ic_priv_vip_vector, R.string.priv_show_vip_only));
		adapterPrivacy.add(new PrivacyOption(R.drawable.ic_priv_none_vector, R.string.priv_show_nobody));
		privacySpinner.setAdapter(adapterPrivacy);
	}

	private class IconTextViewHolder extends RecyclerView.ViewHolder {
		private final TintableImageView icon;
		private final TextView primaryText;
		private final TextView secondaryText;

		public IconTextViewHolder(View view) {
			super(view);
			icon = (TintableImageView) view.findViewById(R.id.ivIcon);
			primaryText = (TextView) view.findViewById(R.id.tvPrimary);
			secondaryText = (TextView) view.findViewById(R.id.tvSecondary);
		}
	}

	/**
	 * Writes the chosen privacy into the item at the position set on the last bind.
	 */
	private class PrivacySelectionListener implements AdapterView.OnItemSelectedListener {
		private int position;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
			// A field with privacy 0 has no control; its hidden spinner still reports a selection.
			if (!binding && items.get(position).privacy != 0) {
				ProfileItem item = items.get(position);
				// Index 0 to 2 becomes privacy 1 to 3, the inverse of the setSelection call in
				// bind.
				item.privacy = i + 1;
				LogUtils.log("EditProfileListAdapter onItemSelected privacy=" + item.privacy);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Copies the typed text into the item at the position set on the last bind.
	 */
	private class TextChangeWatcher implements TextWatcher {
		private int position;

		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			if (!binding) {
				ProfileItem item = items.get(position);
				// The whole text is copied on every change, so the item always holds the current
				// field contents.
				item.value = charSequence.toString();
				LogUtils.log("EditProfileListAdapter onTextChanged value=" + item.value + " error=" + item.error + " inBind=" + binding);
				// Clearing the error triggers one rebind of the same holder (a payload keeps it), so
				// the field keeps its focus. That rebind leaves the typed text as it is, and with no
				// error left no further notify follows, so this does not loop.
				if (item.error != null) {
					item.error = null;
					notifyItemChanged(position, item);
				}
			}
		}

		@Override
		public void afterTextChanged(final Editable editable) {
		}
	}

	/**
	 * A spinner entry: name is shown to the user, code is what gets stored in the COUNTRY item's
	 * value.
	 */
	public static class CountryItem {
		public String name;
		public String code;

		public CountryItem(String code, String name) {
			this.code = code;
			this.name = name;
		}

		/**
		 * The name is looked up from the code, for example "FR" becomes "France" under an English
		 * default locale.
		 */
		public CountryItem(String code) {
			this.code = code;
			this.name = new Locale("", code).getDisplayCountry(Locale.getDefault());
		}
	}

	/**
	 * A privacy choice: the icon is shown in the closed spinner, the label in the dropdown.
	 */
	public static class PrivacyOption {
		public int iconRes;
		public int labelRes;

		public PrivacyOption(int iconRes, int labelRes) {
			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}
	}

	/**
	 * One row of the list; only the fields its type uses are filled in.
	 */
	public static class ProfileItem {
		/**
		 * The declared order sets both row order and view type; CITY directly follows COUNTRY, so
		 * an added city row lands just below it.
		 */
		public enum ItemType {
			PHOTO, FLIPSI_NAME, STATUS, PHOTOS,
			FIRST_NAME, LAST_NAME, PHONE, EMAIL, BIRTHDAY, COUNTRY, CITY, SITE,
			VIBER, SKYPE, VIDEO
		}

		public final ItemType type;

		public String photoUrl;
		public Background background;
		public int networkId;
		public String title;
		/**
		 * Starts as "" rather than null, since bind code and the SortedList callbacks call equals
		 * on it.
		 */
		public String value = "";
		public int iconRes;
		public String error;
		/**
		 * 0 means the row has no privacy control; 1 to 3 match the three privacy options.
		 */
		public int privacy;
		/**
		 * Null until addPhoto creates the list.
		 */
		public ArrayList<Photo> photos;

		public ProfileItem(ItemType type) {
			this.type = type;
		}
	}

}
