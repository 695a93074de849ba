/*
 * Feeds a RecyclerView navigation drawer: adapter position 0 is a profile header, and positions 1
 * onward map to the DrawerItem list shifted by one, drawn as rows or separators. Selection is kept
 * as an adapter position plus the view currently marked selected; selectPosition and
 * selectDrawerItem move it by asking for rebinds, and onBindViewHolder applies it. setHeaderInfo
 * stores header data, adds or removes three extra rows depending on the networks, then refreshes
 * everything. Header buttons change HideReadManager state, and refreshHeader or a rebind reads
 * that state back into button tints. Clicks go out through the DrawerCallback set with
 * setListener.
 */
package com.cydeno.flipsi.ui.drawer;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.jorgecastilloprz.FABProgressCircle;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

class NavigationDrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list; toggleExtraItems edits it in place, so it must be mutable.
     */
    private List<DrawerItem> items;
    private HeaderInfo headerInfo;
    /**
     * Row view currently shown as selected; it is cleared when another view takes the selection.
     */
    private View selectedView;
    /**
     * Adapter position of the selected row, not a list index; -1, or the header's 0, marks no row.
     */
    private int selectedPosition;
    private DrawerCallback listener;
    /**
     * Header holder from the most recent header inflation, used by refreshHeader.
     */
    private HeaderViewHolder headerHolder;
    /**
     * True while the hide progress circle is shown, so hide() is called only after a show().
     */
    private boolean hidden;

    public NavigationDrawerAdapter(List<DrawerItem> items) {
        super();
        this.items = items;
    }

    void setListener(DrawerCallback listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View v;
        // View types: 0 is the header, 1 a row and 2 a separator, matching getItemViewType.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);
            holder = new ItemViewHolder(v);
        } else if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_header, parent, false);
            headerHolder = new HeaderViewHolder(v);
            holder = headerHolder;
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_separator, parent, false);
            holder = new SeparatorViewHolder(v);
        } else {
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Log.d("NavigationDrawerAdapter", "onBindViewHolder " + selectedPosition + " " + position);
        int type = getItemViewType(position);

        if (type == 1) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            DrawerItem item = getItemAt(position);
            itemHolder.titleView.setText(item.getTitleRes());
            itemHolder.iconView.setImageResource(item.getIconRes());
            // A recycled view may still carry the selected flag from an earlier row, so the flag
            // is cleared before the selection check.
            itemHolder.itemView.setSelected(false);
            // Only the row at selectedPosition is marked, and the previously marked view is
            // released first, so one view at a time shows selection.
            if (selectedPosition == position) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                }
                selectedPosition = position;
                selectedView = itemHolder.itemView;
                selectedView.setSelected(true);
            }
        } else if (type == 0) {
            HeaderViewHolder header = (HeaderViewHolder) holder;

            if (headerInfo != null) {
                loadAvatar(header.photoView, headerInfo.photoUrl);
                showNetworkIcons(header.netsContainer, headerInfo.networks);
                header.nameView.setText(headerInfo.name);
                header.vipIcon.setVisibility(headerInfo.vip ? View.VISIBLE : View.GONE);
            }
            // Button states are refreshed on every bind, even when no header info has been set
            // yet.
            updateHeader(header);
        }

        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because the list can change after binding;
                // NO_POSITION (-1) and the header's 0 both fail the check.
                int position = holder.getAdapterPosition();
                if (position > 0) {
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    // Only the view flag changes here; selectedPosition keeps its value until
                    // selectPosition is called.
                    view.setSelected(true);
                    selectedView = view;

                    // Separator rows pass the position check too, so the listener receives them as
                    // well.
                    if (listener != null) {
                        listener.onItemClick(getItemAt(position), position);
                    }
                }
            }
        });
    }

    private void updateHeader(HeaderViewHolder header) {
        // The hide and no-read states come from the HideReadManager instance, not from the
        // adapter.
        HideReadManager manager = HideReadManager.getInstance(header.itemView.getContext().getApplicationContext());
        applyHideState(header, manager.getHideState());
        applyNoReadState(header.noReadButton, manager.getNoReadState() == 1);
    }

    // state 2: hiding in progress, state 1: on
    private void applyHideState(HeaderViewHolder holder, int state) {
        Log.d("NavigationDrawerAdapter", "setHideIconState " + state);
        // While hiding is in progress (state 2) the button is disabled, so it cannot be toggled
        // again.
        holder.hideButton.setEnabled(state != 2);
        if (state != 2) {
            Resources resources = holder.itemView.getResources();

            // State 1 gives a white icon on the accent colour; any other settled state gives a
            // grey icon on a half-transparent background.
            int iconTint = state == 1 ? android.R.color.white : R.color.greyTextColor;
            holder.hideButton.getDrawable().setColorFilter(resources.getColor(iconTint), PorterDuff.Mode.MULTIPLY);
            int bgTint = state == 1 ? R.color.myAccentColor : R.color.half_transparent;
            holder.hideButton.setBackgroundTintList(ColorStateList.valueOf(resources.getColor(bgTint)));

            // The hidden flag pairs each hide() with an earlier show(), so leaving state 2 stops
            // the progress circle once.
            if (hidden) {
                try {
                    holder.hideProgress.hide();
                } catch (NullPointerException ignored) {
                }
                hidden = false;
            }
        } else {
            hidden = true;
            try {
                holder.hideProgress.show();
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Uses the same tint scheme as applyHideState, white on accent when enabled and grey on
     * half-transparent when not, but has no disabled or progress state.
     */
    private void applyNoReadState(FloatingActionButton button, boolean enabled) {
        Log.d("NavigationDrawerAdapter", "setNoReadIconState " + enabled);
        int iconTint = enabled ? android.R.color.white : R.color.greyTextColor;
        button.getDrawable().setColorFilter(button.getResources().getColor(iconTint), PorterDuff.Mode.MULTIPLY);
        int bgTint = enabled ? R.color.myAccentColor : R.color.half_transparent;
        button.setBackgroundTintList(ColorStateList.valueOf(button.getResources().getColor(bgTint)));
    }

    private void loadAvatar(ImageView photoView, String uri) {
        // A null or empty URI shows the round placeholder without loading anything.
        if (uri != null && !uri.isEmpty()) {
            Picasso picasso = Picasso.with(photoView.getContext().getApplicationContext());
            // The layout width is taken as the pixel size, so this relies on the avatar view
            // having a fixed width; the first AvatarTransformation argument is half of it, e.g. a
            // 96 px width resizes to 96 by 96 and passes 48.
            int size = photoView.getLayoutParams().width;
            final AvatarTransformation cornersTransformation = new AvatarTransformation((int) (size * .5f), 0);
            picasso.load(uri)
                    .resize(size, size)
                    .transform(cornersTransformation)
                    .centerCrop()
                    .placeholder(R.drawable.ava_round)
                    .into(photoView);
        } else {
            photoView.setImageResource(R.drawable.ava_round);
        }
    }

    private void showNetworkIcons(ViewGroup ll, int[] networks) {

        // The container is cleared first, so a rebind replaces the icons instead of appending to
        // them.
        ll.removeAllViews();

        Resources resources = ll.getResources();
        TypedArray icons = resources.obtainTypedArray(R.array.networkIconSmall);
        TypedArray colors = resources.obtainTypedArray(R.array.networkIconColor);
        int netSize = resources.getDimensionPixelSize(R.dimen.drawer_net_icon_size);
        // Margins are converted from dp to pixels: 2 dp vertical and 4 dp horizontal.
        int vMargin = (int) DisplayUtils.dpToPx(2.0F, ll.getContext());
        int hMargin = (int) DisplayUtils.dpToPx(4.0F, ll.getContext());

        // One square icon per network entry, in order; an empty array leaves the container empty,
        // and the array must not be null.
        for (int net : networks) {
            ImageView netView = new ImageView(ll.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(netSize, netSize);
            params.setMargins(0, 0, hMargin, 0);
            netView.setLayoutParams(params);
            netView.setBackgroundResource(R.drawable.net_ico_bg_no_ring);

            // Network 0 gets no vertical margin; every other network gets the 2 dp value.
            User.bindNetIcon(net, netView, icons, colors, net != 0 ? vMargin : 0);
            ll.addView(netView);
        }

        // Both TypedArrays are returned to the system once the loop is done, so they must not be
        // used afterwards.
        icons.recycle();
        colors.recycle();
    }

    void selectPosition(int position) {
        Log.d("NavigationDrawerAdapter", "selectPosition " + selectedPosition + " " + position);
        // The old row and the new one are both rebound, so the old loses its highlight and the new
        // gains it; e.g. moving from 2 to 5 rebinds 2 and 5, while -1 only clears.
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    int selectDrawerItem(DrawerItem.DrawerItemType type) {
        Log.d("NavigationDrawerAdapter", "selectDrawerItem " + type);

        int i = -1;

        // Takes the first item whose type matches and turns its list index into an adapter
        // position, so index 0 gives 1; a null or missing type yields -1, which clears the
        // selection.
        if (type != null) {
            for (int j = 0; j < items.size(); j++) {
                if (type == items.get(j).getType()) {
                    i = j + 1;
                    break;
                }
            }
        }
        selectPosition(i);
        return i;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header row; a null list shows nothing, not even the header.
        return items != null ? items.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (getItemAt(position).getType() == DrawerItem.DrawerItemType.SEPARATOR) {
            return 2;
        }
        return 1;
    }

    private DrawerItem getItemAt(int position) {
        return items.get(position - 1);
    }

    void setHeaderInfo(String name, String photoUrl, int[] networks, boolean vip) {
        headerInfo = new HeaderInfo(name, photoUrl, networks, vip);
        toggleExtraItems(networks);
        // A full refresh is used because the item count may have changed.
        notifyDataSetChanged();
    }

    private void toggleExtraItems(int[] networks) {
        // Network 3 decides whether the three extra rows belong in the list; ArrayUtils.contains
        // returns false for a null array.
        boolean hasVk = org.apache.commons.lang3.ArrayUtils.contains(networks, 3);
        boolean itemExists = false;
        // The NEWS row stands for the presence of all three extra rows.
        for (DrawerItem item : items) {
            if (item.getType() == DrawerItem.DrawerItemType.NEWS) {
                itemExists = true;
            }
        }
        if (hasVk && !itemExists) {
            // The rows are inserted at list indices 2 to 4, which are adapter positions 3 to 5;
            // the list needs at least two items first.
            items.add(2, new DrawerItem(DrawerItem.DrawerItemType.PHOTOS, R.string.albums, R.drawable.ic_photos));
            items.add(3, new DrawerItem(DrawerItem.DrawerItemType.NEWS, R.string.newsfeed, R.drawable.ic_news));
            items.add(4, new DrawerItem(DrawerItem.DrawerItemType.EVENTS, R.string.events, R.drawable.ic_event));
            // A selection past position 2 moves with the rows, so position 4 becomes 7.
            if (selectedPosition > 2) selectedPosition += 3;
        } else if (!hasVk && itemExists) {
            // Rows are removed from the highest index down, so each remove leaves the other
            // indices unchanged; this assumes the three rows are still at indices 2 to 4.
            items.remove(4);
            items.remove(3);
            items.remove(2);
            // A selection after the removed rows moves back three, e.g. 8 becomes 5; a selection
            // on a removed row (3 to 5) is cleared to -1.
            if (selectedPosition > 5) selectedPosition -= 3; else if (selectedPosition > 2) selectedPosition = -1;
        }
    }

    public void refreshHeader() {
        // headerHolder is null until the header view has been created, so this must only be called
        // after the first header inflation.
        updateHeader(headerHolder);
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final ImageView photoView;
        private final View vipIcon;
        private final TextView nameView;
        private final LinearLayout netsContainer;
        private final FABProgressCircle hideProgress;
        private final FloatingActionButton hideButton;
        private final FloatingActionButton noReadButton;
        private final ImageView infoButton;
        private final View infoView;

        HeaderViewHolder(View v) {
            super(v);
            infoView = v.findViewById(R.id.llInfoView);
            photoView = (ImageView) v.findViewById(R.id.ivPhoto);
            vipIcon = v.findViewById(R.id.ivVip);
            nameView = (TextView) v.findViewById(R.id.tvName);
            netsContainer = (LinearLayout) v.findViewById(R.id.llNets);
            hideProgress = (FABProgressCircle) v.findViewById(R.id.hideProgress);
            hideButton = (FloatingActionButton) v.findViewById(R.id.ivHide);
            noReadButton = (FloatingActionButton) v.findViewById(R.id.ivNoRead);
            infoButton = (ImageView) v.findViewById(R.id.ivInfo);

            // The hide and no-read buttons only toggle manager state; their look changes when
            // updateHeader runs again through refreshHeader or a rebind.
            hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HideReadManager manager = HideReadManager.getInstance(view.getContext().getApplicationContext());
                    manager.toggleHide();
                }
            });

            noReadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HideReadManager manager = HideReadManager.getInstance(view.getContext().getApplicationContext());
                    manager.toggleNoRead();
                }
            });

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onInfoClick();
                    }
                }
            });

            // Header clicks are dropped until setHeaderInfo has provided header data, since the
            // vip flag comes from it.
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && headerInfo != null) {
                        listener.onHeaderClick(headerInfo.vip);
                    }
                }
            });
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final ImageView vipIconView;
        private final TextView titleView;
        private final TextView countView;

        ItemViewHolder(View v) {
            super(v);
            iconView = (ImageView) v.findViewById(R.id.ivIcon);
            vipIconView = (ImageView) v.findViewById(R.id.ivVipIcon);
            titleView = (TextView) v.findViewById(R.id.tvItemName);
            countView = (TextView) v.findViewById(R.id.tvCount);
        }
    }

    private class SeparatorViewHolder extends RecyclerView.ViewHolder {
        SeparatorViewHolder(View v) {
            super(v);

        }
    }

    /**
     * Holds the last values passed to setHeaderInfo; the networks array is kept by reference.
     */
    private class HeaderInfo {

        String name;
        String photoUrl;
        int[] networks;
        boolean vip;

        HeaderInfo(String name, String photoUrl, int[] networks, boolean vip) {
            this.name = name;
            this.photoUrl = photoUrl;
            this.networks = networks;
            this.vip = vip;
        }
    }
}
