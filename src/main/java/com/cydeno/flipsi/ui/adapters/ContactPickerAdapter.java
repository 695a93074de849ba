/*
 * Shows a filterable list of contacts, each with avatar, name, a social network badge and an
 * online ring. The shown list and a full copy are kept apart: getCount, getItem and getView read
 * the shown list, while the filter searches the full copy and replaces the shown list with its
 * matches. setUsers resets both lists together. getFilter's convertResultToString turns a picked
 * contact back into its name.
 */
package com.cydeno.flipsi.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ContactPickerAdapter extends ArrayAdapter implements Filterable {
    /**
     * Currently shown contacts; replaced by filter results.
     */
    private ArrayList<User> users;
    /**
     * Full copy searched by the filter, so narrowing a query never loses contacts.
     */
    private ArrayList<User> allUsers;
    private int itemHeight;
    private TypedArray networkIcons;
    private TypedArray networkColors;

    /**
     * Overridden because the superclass was given no list; items come from the shown contacts.
     */
    @Override
	public Object getItem(int position) {
        return getUser(position);
    }

    public ContactPickerAdapter(Context context, int layoutResourceId, ArrayList<User> users) {
        // No item list is passed up, which is why getCount and getItem are overridden.
        super(context, layoutResourceId);

        this.users = users;
        // A shallow clone, so both lists share the same User objects but not the same list.
        allUsers = (ArrayList<User>)this.users.clone();
        Resources r = context.getResources();

        networkIcons = r.obtainTypedArray(R.array.networkIconBig);
        networkColors = r.obtainTypedArray(R.array.networkIconColor);
        itemHeight = r.getDimensionPixelSize(R.dimen.contact_picker_item_height);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    public User getUser(int position) {
        return users.get(position);
    }

    @SuppressLint("NewApi")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layoutView = convertView;
        ContactViewHolder holder;

        // User to display
        User user;

        // View Holder Pattern
        if (layoutView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            layoutView = inflater.inflate(R.layout.contact_picker_item, parent, false);
            holder = new ContactViewHolder();
            holder.photoView = (ImageView) layoutView.findViewById(R.id.iv_foto);
            holder.nameView = (TextView) layoutView.findViewById(R.id.tvName);
            holder.networkIconView = (ImageView) layoutView.findViewById(R.id.ivNetPic);
            layoutView.setTag(holder);
        } else {
            holder = (ContactViewHolder) layoutView.getTag();
        }
        user = getUser(position);
        holder.nameView.setText(user.getName());
        int netId = user.getNetworkId();
        // The network id indexes the icon and color arrays; an id out of range falls back to the
        // default icon and color 0.
        holder.networkIconView.setImageResource(networkIcons.getResourceId(netId, R.drawable.net_ico_fb));
        ((ColorDrawable)holder.networkIconView.getBackground()).setColor(networkColors.getColor(netId, 0));
        String photoUrl = user.getPhotoUrl();
        if (photoUrl != null && !photoUrl.isEmpty())
            Picasso.with(getContext())
                    .load(photoUrl)
                    .resize(itemHeight, itemHeight)
                    .transform(new AvatarTransformation((int) (itemHeight * 0.5f),(int) (itemHeight * 0.04f))).centerCrop()
                    .placeholder(R.drawable.ava_round)
                    .into(holder.photoView);
        else {
            // Cancels any pending load so a recycled row does not later receive the previous
            // contact's avatar.
            Picasso.with(getContext()).cancelRequest(holder.photoView);
            holder.photoView.setImageResource(R.drawable.ava_round);
        }
        // Online contacts get a ring background; others have it cleared, using the older setter
        // below API 16.
        if (user.isOnline()) {
            holder.photoView.setBackgroundResource(R.drawable.online_circle);
        } else if (Build.VERSION.SDK_INT < 16) {
            holder.photoView.setBackgroundDrawable(null);
        } else {
            holder.photoView.setBackground(null);
        }
        return layoutView;
    }

	@Override
	public Filter getFilter() {
		Filter couFilter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// A null result, from an empty or blank query, leaves the shown list as it is.
				if (results.values != null) {
                    users = (ArrayList<User>) results.values;
                    notifyDataSetChanged();
				} 
			}

            @Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Query and names are both lowercased so matching ignores case, e.g. "an" matches
				// "Anna".
				String filterString = constraint==null?"":constraint.toString().toLowerCase();

				FilterResults results = new FilterResults();

				if(!TextUtils.isEmpty(filterString.trim())){

                    ArrayList<User> filteredUsers = new ArrayList<User>();

					// keep the users whose name contains the query
					for (User user : allUsers) {
						if (user.getName().toLowerCase().contains(filterString)) {
							filteredUsers.add(user);
						}
					}
					results.values = filteredUsers;
					results.count = filteredUsers.size();
				}
				return results;
			}

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((User) resultValue).getName();
            }
        };
		return couFilter;
	}

    /**
     * Replaces both the shown list and the search copy, then redraws.
     */
    public void setUsers(ArrayList<User> users) {
        this.users = users;
        allUsers = (ArrayList<User>)this.users.clone();
        notifyDataSetChanged();
    }

    // View Holder Pattern
    static class ContactViewHolder {
        TextView nameView;
        ImageView photoView;
        ImageView networkIconView;
    }
}
