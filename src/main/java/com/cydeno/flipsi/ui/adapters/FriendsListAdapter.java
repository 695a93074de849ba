/*
 * Shows a user's friends in a RecyclerView backed by a SortedList, with sticky headers that split
 * favorites from other friends. The list is ordered with support users first, then favorites, then
 * online users, then names in case-insensitive order. Callers push data through updateList, which
 * reconciles the sorted list in one batch, and the SortedListAdapterCallback turns those edits
 * into adapter notifications. Row clicks, share clicks and checkbox changes are mapped to a User
 * through the holder's current adapter position and passed to the optional listeners. getFilter
 * snapshots the current list for a name filter whose results come back through updateList, and an
 * empty search releases that snapshot.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FriendsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

	public interface OnCheckedListener {
		void onUserChecked(User user, boolean checked);
	}

	public interface OnShareClickListener {
		void onShareClick(User user, View shareView);
	}

	public interface OnItemClickListener {
		void onItemClick(User user, View itemView);
	}

	/**
	 * Decides which checkboxes bind as checked; this class only reads it, and getSelectedUsers
	 * hands out this same list.
	 */
	private ArrayList<User> selectedUsers = new ArrayList<>();
	private final SortedList<User> friends;
	private final boolean showShareButton;
	private final boolean showCheckBoxes;
	/**
	 * Unfiltered snapshot used as the filter's source; null or empty makes getFilter rebuild it
	 * from friends, and the filter sets it back to null after an empty search.
	 */
	private List<User> allFriends;
	/**
	 * Recomputed by every updateList call; while false, getHeaderId returns -1 for every row, so
	 * no headers appear.
	 */
	private boolean hasFavorites;
	private OnItemClickListener itemClickListener;
	private OnShareClickListener shareClickListener;
	private OnCheckedListener checkedListener;
	private TypedArray smallNetworkIcons;
	private TypedArray colorNetworkIcons;
	/**
	 * Shared by every holder's checkbox listener; it works because CompoundButton.setChecked calls
	 * the listener synchronously on the same main thread that binds.
	 */
	private boolean ignoreCheckChanges;

	/**
	 * Delegates with the share button turned off.
	 */
	public FriendsListAdapter(Context context, boolean showCheckBoxes,
							  boolean showNetworkIcons) {
		this(context, showCheckBoxes, showNetworkIcons, false);
	}

	public FriendsListAdapter(Context context, boolean showCheckBoxes,
							  boolean showNetworkIcons, boolean showShareButton) {
		this.showCheckBoxes = showCheckBoxes;
		this.showShareButton = showShareButton;

		// When network icons are off, both TypedArrays stay null and are passed to User.bindAvatar
		// as null.
		if (showNetworkIcons) {
			Resources resources = context.getResources();
			smallNetworkIcons = resources.obtainTypedArray(R.array.networkIconSmall);
			colorNetworkIcons = resources.obtainTypedArray(R.array.networkIconColor);
		}


		// The callback is given this adapter, so every insert, remove, move and change on friends
		// is forwarded as the matching notifyItem call.
		this.friends = new SortedList<>(User.class, new SortedListAdapterCallback<User>(this) {
			@Override
			public int compare(User user, User user2) {
				return compareUsers(user, user2);
			}

			@Override
			public boolean areItemsTheSame(User item1, User item2) {
				return sameItem(item1, item2);
			}

			@Override
			public boolean areContentsTheSame(User oldItem, User newItem) {
				return sameContents(oldItem, newItem);
			}

			// Support users first, then favorites, then online users, then by name
			public int compareUsers(User user, User user2) {
				// Each test decides only when the two users differ on it: a favorite offline "Zoe"
				// against a non-favorite online "Adam" returns -1 at the favorite test, so Zoe
				// sorts first; two online non-favorites fall through to name order.
				int result = -1;
				if (user.isSupport()) {
					result = -1;
				} else if (user2.isSupport()) {
					result = 1;
				} else if (user.isFavorite() && !user2.isFavorite()) {
					result = -1;
				} else if (!user.isFavorite() && user2.isFavorite()) {
					result = 1;
				} else if (user.isOnline() && !user2.isOnline()) {
					result = -1;
				} else if (!user.isOnline() && user2.isOnline()) {
					result = 1;
				} else {
					result = user.getName().compareToIgnoreCase(user2.getName());
				}

				return result;
			}

			public boolean sameItem(User item1, User item2) {
				// Identity is the uid, so SortedList treats two User objects with equal uids as
				// the same row.
				return item1.getUid().equals(item2.getUid());
			}

			public boolean sameContents(User oldItem, User newItem) {
				// Only name and online state count as content, so an update reports a row change
				// only when one of those differs.
				return oldItem.getName().equals(newItem.getName()) && oldItem.isOnline() == newItem.isOnline();
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_list_item, parent, false);
		final FriendViewHolder holder = new FriendViewHolder(view);
		holder.itemView.setClickable(true);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					// The position is read at click time rather than captured at creation because
					// rows move as the sorted list reorders; NO_POSITION means the row is being
					// removed or is not laid out yet.
					int position = holder.getAdapterPosition();
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					itemClickListener.onItemClick(friends.get(position), v);
				}
			}
		});

		// Share and checkbox listeners are attached only when those features are on, matching the
		// visibility set in onBindViewHolder.
		if (showShareButton) {
			holder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = holder.getAdapterPosition();
					if (shareClickListener != null && position != RecyclerView.NO_POSITION) {
						shareClickListener.onShareClick(friends.get(position), v);
					}
				}
			});
		}

		if (showCheckBoxes) {
			holder.selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!ignoreCheckChanges) {
						int position = holder.getAdapterPosition();
						if (position == RecyclerView.NO_POSITION) {
							return;
						}
						if (checkedListener != null) {
							checkedListener.onUserChecked(friends.get(position), isChecked);
						}
						// Rebinding the row resets the checkbox to whether the user is in
						// selectedUsers, after the listener has had its chance to change that
						// list.
						notifyItemChanged(position);
					}
				}
			});
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		FriendViewHolder friendsHolder = (FriendViewHolder) holder;
		User user = friends.get(position);
		User.bindAvatar(user, friendsHolder.photoBox, friendsHolder.avatarImage,
				friendsHolder.networkIcon, friendsHolder.vipIcon, smallNetworkIcons, colorNetworkIcons);

		friendsHolder.nameText.setText(user.getName());
		// The share button is visible only when sharing is enabled and the user's network id
		// equals 13.
		friendsHolder.shareButton.setVisibility(showShareButton && user.getNetworkId() == 13 ? View.VISIBLE : View.GONE);

		friendsHolder.selectCheckBox.setVisibility(showCheckBoxes ? View.VISIBLE : View.GONE);
		if (showCheckBoxes) {
			// Binding must not be reported as a user check change
			ignoreCheckChanges = true;
			friendsHolder.selectCheckBox.setChecked(selectedUsers.contains(user));
			ignoreCheckChanges = false;
			friendsHolder.selectCheckBox.setTag(position);
		}
	}

	// -1 means no header
	@Override
	public long getHeaderId(int position) {
		// With favorites present, support rows get no header, favorites get id 0 and the rest get
		// id 1, e.g. [support, favorite, other] gives -1, 0, 1.
		if (hasFavorites) {
			User user = friends.get(position);
			if (user.isSupport()) return -1;
			return user.isFavorite() ? 0 : 1;
		}

		return -1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_date_header, parent, false);
		return new HeaderViewHolder(view);
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int i) {
		HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
		User user = friends.get(i);
		// The header label follows the first row of its group, which is a favorite exactly when
		// the id is 0.
		headerHolder.headerText.setText(user.isFavorite() ? R.string.favorites : R.string.friends);
	}

	@Override
	public int getItemCount() {
		return friends.size();
	}

	public void clear() {
		friends.beginBatchedUpdates();
		// Removing from the end keeps every index valid, and the batch merges the removals into
		// range notifications.
		while (friends.size() > 0) {
			friends.removeItemAt(friends.size() - 1);
		}
		friends.endBatchedUpdates();
	}

	public void updateList(ArrayList<User> users) {
		friends.beginBatchedUpdates();
		// Rows whose users are absent from the new list are removed first, walking backwards so a
		// removal never shifts indices still to be visited; presence is tested with contains, that
		// is User.equals.
		for (int i = friends.size() - 1; i >= 0; i--) {
			if (!users.contains(friends.get(i))) {
				friends.removeItemAt(i);
			}
		}

		// Reset so that a list with no favorites turns headers off again.
		hasFavorites = false;
		for (User user : users) {
			int position = -1;
			// Matching uses a linear uid scan; a match is replaced in place and repositioned if
			// its sort keys changed, otherwise the user is added.
			for (int i = 0; i < friends.size(); i++) {
				if (user.getUid().equals(friends.get(i).getUid())) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				friends.updateItemAt(position, user);
			} else {
				friends.add(user);
			}
			if (!hasFavorites && user.isFavorite()) {
				hasFavorites = true;
			}
		}

		friends.endBatchedUpdates();
	}

	/**
	 * Returns the live list, not a copy, so whatever the caller puts in it decides which boxes
	 * bind as checked.
	 */
	public ArrayList<User> getSelectedUsers() {
		return selectedUsers;
	}

	public Filter getFilter() {
		// A snapshot is taken only when none exists, so repeated searches all filter the full list
		// captured before the first one instead of the already narrowed friends.
		if (allFriends == null || allFriends.size() == 0) {
			this.allFriends = new LinkedList<>();
			for (int i = 0; i < friends.size(); i++) {
				this.allFriends.add(friends.get(i));
			}
		}

		// The filter drops this snapshot once an empty search is published, forcing a fresh one here.
		return new FriendsFilter(this, allFriends);
	}

	/**
	 * Lets code outside the row checkboxes report a check to the same listener; it neither changes
	 * selectedUsers nor rebinds any row.
	 */
	public void notifyUserChecked(User user, boolean isChecked) {
		if (checkedListener != null) {
			checkedListener.onUserChecked(user, isChecked);
		}
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setOnShareClickListener(OnShareClickListener shareClickListener) {
		this.shareClickListener = shareClickListener;
	}

	public void setOnCheckedListener(OnCheckedListener checkedListener) {
		this.checkedListener = checkedListener;
	}

	class FriendViewHolder extends RecyclerView.ViewHolder {
		public final RelativeLayout photoBox;
		public final ImageView avatarImage;
		public final ImageView networkIcon;
		public final ImageView vipIcon;
		public final TextView nameText;
		public final ImageView shareButton;
		public final CheckBox selectCheckBox;

		public FriendViewHolder(View itemView) {
			super(itemView);
			photoBox = (RelativeLayout) itemView.findViewById(R.id.photoBox);
			avatarImage = (ImageView) itemView.findViewById(R.id.ivPhoto);
			networkIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
			vipIcon = (ImageView) itemView.findViewById(R.id.ivVip);
			nameText = (TextView) itemView.findViewById(R.id.tvName);
			shareButton = (ImageView) itemView.findViewById(R.id.btnShare);
			selectCheckBox = (CheckBox) itemView.findViewById(R.id.cbCheck);
		}
	}

	class HeaderViewHolder extends RecyclerView.ViewHolder {
		private final TextView headerText;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerText = (TextView) itemView.findViewById(R.id.tvText);
		}
	}

	/**
	 * Static, so it reaches the adapter only through owner; Filter runs performFiltering on a
	 * worker thread and publishResults on the main thread.
	 */
	private static class FriendsFilter extends Filter {
		private final FriendsListAdapter owner;
		private final List<User> allItems;
		private final List<User> filteredItems;

		private FriendsFilter(FriendsListAdapter owner, List<User> allItems) {
			this.owner = owner;
			this.allItems = allItems;
			this.filteredItems = new ArrayList<>();
		}

		@Override
		protected FilterResults performFiltering(CharSequence pattern) {
			// filteredItems is reused by every run and is the very list handed to updateList, so
			// it is emptied first.
			filteredItems.clear();
			final FilterResults results = new FilterResults();

			int length = pattern.length();
			// An empty pattern restores every snapshot user; otherwise a name matches when it
			// contains the pattern ignoring case, e.g. "an" keeps "Anna" and "Dan".
			if (length == 0) {
				for (int i = 0; i < allItems.size(); i++) {
					filteredItems.add(allItems.get(i));
				}
			} else {
				String lowerPattern = pattern.toString().toLowerCase();

				User item;
				for (int i = 0; i < allItems.size(); i++) {
					item = allItems.get(i);

					if (StringUtils.containsIgnoreCase(item.getName(), lowerPattern)) {
						filteredItems.add(item);
					}
				}

				LogUtils.logDebug("FriendsListAdapter performFiltering " + lowerPattern + " " + filteredItems.size());
			}

			results.values = filteredItems;
			results.count = filteredItems.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// The cast holds because results.values is always filteredItems, an ArrayList.
			owner.updateList((ArrayList<User>) results.values);
			// Dropping the snapshot makes the next filter take a fresh one from the adapter
			if (constraint == null || constraint.length() == 0) {
				owner.allFriends = null;
			}
		}
	}
}
