/*
 * Lists group members in a RecyclerView backed by a SortedList ordered online first, then by
 * case-insensitive name, with a delete button on each row. updateList reconciles the list by uid
 * inside one batch, and the SortedListAdapterCallback turns those edits into adapter
 * notifications. Row clicks and delete clicks are mapped to a User through the holder's adapter
 * position at click time and passed to a single OnManageClickListener. Each bound row shows the
 * avatar, the name and a status line reading online, last seen with a relative time, or offline.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class ManageGroupListAdapter extends RecyclerView.Adapter {

	public interface OnManageClickListener {
		void onDeleteClick(User user);

		void onItemClick(User user, View itemView);
	}

	/**
	 * Loaded unconditionally in the constructor and passed to User.bindAvatar for every row.
	 */
	private final TypedArray networkIconsSmall;
	private final TypedArray networkIconsColor;
	private final SortedList<User> users;
	private OnManageClickListener clickListener;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast relies on onCreateViewHolder producing only GroupViewHolder, whatever viewType
		// is.
		bindViewHolder((GroupViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createGroupViewHolder(parent, viewType);
	}

	public ManageGroupListAdapter(Context context) {
		Resources resources = context.getResources();
		networkIconsSmall = resources.obtainTypedArray(R.array.networkIconSmall);
		networkIconsColor = resources.obtainTypedArray(R.array.networkIconColor);

		// The callback is given this adapter, so every SortedList edit becomes the matching
		// notifyItem call.
		this.users = new SortedList<>(User.class, new SortedListAdapterCallback<User>(this) {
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

			// Online users first, then by name
			public int compareUsers(User user, User user2) {
				// Online state outranks name: an online "Zed" against an offline "Amy" returns -1,
				// so Zed sorts first, while two users in the same state compare by name ignoring
				// case.
				int result = -1;
				if (user.isOnline() && !user2.isOnline()) {
					result = -1;
				} else if (!user.isOnline() && user2.isOnline()) {
					result = 1;
				} else {
					result = user.getName().compareToIgnoreCase(user2.getName());
				}

				return result;
			}

			public boolean sameItem(User item1, User item2) {
				return item1.getUid().equals(item2.getUid());
			}

			public boolean sameContents(User oldItem, User newItem) {
				// Only name and online state count as content, so other field changes alone do not
				// report a row change.
				return oldItem.getName().equals(newItem.getName()) && oldItem.isOnline() == newItem.isOnline();
			}
		});
	}

	public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_group_list_item, parent, false);
		final GroupViewHolder holder = new GroupViewHolder(view);
		holder.itemView.setClickable(true);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					// The position is looked up when clicked because sorting can move the row
					// after it was created.
					int position = holder.getAdapterPosition();
					if (position != RecyclerView.NO_POSITION) {
						clickListener.onItemClick(users.get(position), v);
					}
				}
			}
		});
		// Delete only reports the user to the listener; removing it from the list is left to a
		// later updateList.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					int position = holder.getAdapterPosition();
					if (position != RecyclerView.NO_POSITION) {
						clickListener.onDeleteClick(users.get(position));
					}
				}
			}
		});

		return holder;
	}

	public void bindViewHolder(GroupViewHolder holder, int position) {
		User user = users.get(position);
		User.bindAvatar(user, holder.photoBox, holder.avatarImage,
				holder.networkIcon, holder.vipIcon, networkIconsSmall, networkIconsColor);

		holder.nameText.setText(user.getName());

		String statusText = null;
		Resources resources = holder.itemView.getResources();
		// Online rows use the accent color; offline rows use light gray whether or not a last-seen
		// time exists.
		if (user.isOnline()) {
			statusText = resources.getString(R.string.status_online);
			holder.statusText.setTextColor(resources.getColor(R.color.myAccentColor));
		} else {
			// A lastSeen of 0 falls back to the plain offline text; otherwise it is multiplied by
			// 1000L in long arithmetic for Date, e.g. 90 becomes 90000 ms.
			if (user.getLastSeen() != 0L) {
				// Last seen time is in seconds
				Date date = new Date(user.getLastSeen() * 1000L);
				statusText = resources.getString(R.string.last_seen) + " " + DateUtils.getInstance().formatRelativeDate(
						date, false, true, holder.itemView.getContext().getApplicationContext());
			} else {
				statusText = resources.getString(R.string.status_offline);
			}
			holder.statusText.setTextColor(Color.LTGRAY);
		}

		holder.statusText.setText(statusText);
	}

	@Override
	public int getItemCount() {
		return users.size();
	}

	public void updateList(ArrayList<User> usersList) {
		this.users.beginBatchedUpdates();
		// Walks backwards so removals never shift indices still to be checked; presence uses
		// contains, that is User.equals.
		for (int i = users.size() - 1; i >= 0; i--) {
			if (!usersList.contains(users.get(i))) {
				users.removeItemAt(i);
			}
		}

		for (User user : usersList) {
			int position = -1;
			// A linear uid scan finds an existing row to update in place; an unmatched user is
			// added at its sorted position.
			for (int i = 0; i < users.size(); i++) {
				if (user.getUid().equals(users.get(i).getUid())) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				users.updateItemAt(position, user);
			} else {
				users.add(user);
			}
		}

		this.users.endBatchedUpdates();
	}

	public void clear() {
		this.users.beginBatchedUpdates();
		// Removing from the end keeps each index valid, and the batch merges the removals into
		// range notifications.
		while (users.size() > 0) {
			users.removeItemAt(users.size() - 1);
		}
		this.users.endBatchedUpdates();
	}

	/**
	 * Only one listener is held: a later call replaces it, and null turns off both click paths.
	 */
	public void setClickListener(OnManageClickListener clickListener) {
		this.clickListener = clickListener;
	}

	class GroupViewHolder extends RecyclerView.ViewHolder {
		public final RelativeLayout photoBox;
		public final ImageView avatarImage;
		public final ImageView networkIcon;
		public final ImageView vipIcon;
		public final TextView nameText;
		public final TextView statusText;
		public final ImageView deleteButton;

		public GroupViewHolder(View itemView) {
			super(itemView);
			photoBox = (RelativeLayout) itemView.findViewById(R.id.photoBox);
			avatarImage = (ImageView) itemView.findViewById(R.id.ivPhoto);
			networkIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
			vipIcon = (ImageView) itemView.findViewById(R.id.ivVip);
			deleteButton = (ImageView) itemView.findViewById(R.id.ivDel);
			nameText = (TextView) itemView.findViewById(R.id.tvName);
			statusText = (TextView) itemView.findViewById(R.id.tvAdded);
		}
	}
}
