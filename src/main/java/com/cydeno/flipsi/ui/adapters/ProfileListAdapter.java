/*
 * Feeds a RecyclerView with the rows of a user profile screen: name and status, linked accounts,
 * activity counters, a photo strip, contact and interest details, and an expand/collapse row. Rows
 * live as ProfileItem entries in a SortedList ordered by ProfileItemType, so setInfo, setAccounts
 * and setDetailInfo can be called in any order and each row still lands in its own section.
 * getItemViewType hands the type ordinal to onCreateViewHolder, which picks a holder, and
 * onBindViewHolder sends each row to a bind method for its type. Details after the third are
 * parked in expandedDetails and are inserted or removed when the expand row is tapped. Clicks go
 * to the ItemListener or AccountListener when one is set; contact rows instead launch an intent
 * themselves.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Counters;
import com.cydeno.flipsi.objects.DetailInfo;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapters.ProfileListAdapter.ProfileItem.ProfileItemType;
import com.cydeno.flipsi.ui.screen.profile.ContactInfo;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.rockerhieu.emojicon.TintableImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ProfileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tint for detail icons and the expand row; 0 means unset, and bindDetail then falls back to
     * grey for icons or the myAccentColor resource for the expand row.
     */
    private int accentColor;

    public interface ItemListener {
        void onActionClicked(ActionType action);

        void onPhotoClicked(Photo photo, ArrayList<Photo> photos, View view);
    }

    public interface ExpandListener {
        void onExpandChanged(boolean expanded);
    }

    public interface AccountListener {
        void onAccountClicked(User user, View transitionView);
        void onAddClicked(View transitionView);
        void onMoreClicked(View transitionView);
    }

    /**
     * Listener fields stay null until a setter runs; every click handler checks for null, so
     * clicks are simply ignored without a listener.
     */
    private ItemListener itemListener;
    private AccountListener accountListener;
    private ExpandListener expandListener;

    /**
     * Detail entries after the first three, kept out of the list until the user expands;
     * showExpandedDetails copies them in, and clearDetails empties this list whenever new details
     * are set.
     */
    private final ArrayList<ContactInfo> expandedDetails = new ArrayList<>();

    /**
     * SortedList notifies this adapter through SortedListAdapterCallback, so adds and removes
     * animate without explicit notify calls.
     */
    private final SortedList<ProfileItem> items = new SortedList<>(ProfileItem.class, new SortedListAdapterCallback<ProfileItem>(this) {

        // Order by item type; details entries never compare as equal
        @Override
        public int compare(ProfileItem item1, ProfileItem item2) {
            // Ordinal difference places rows in enum order (INFO, ACCOUNTS, ACTIONS, PHOTOS,
            // DETAILS, DETAILS_EXPAND, WALL, FOOTER), whatever order they were added in; e.g. a
            // DETAILS item added before INFO still sorts after it.
            int compare = item1.getType().ordinal() - item2.getType().ordinal();
            if (item1.getType() == ProfileItemType.DETAILS && item2.getType() == ProfileItemType.DETAILS) {
                compare = -1;
            }

            return compare;
        }

        @Override
        public boolean areContentsTheSame(ProfileItem oldItem, ProfileItem newItem) {
            // Returning false tells SortedList that an item's contents always changed, so any
            // rebind it triggers redraws the row.
            return false;
        }

        @Override
        public boolean areItemsTheSame(ProfileItem item1, ProfileItem item2) {
            // With no two items ever the same, SortedList.add always inserts rather than
            // replacing, which is why setInfo and setAccounts remove the old row of their type
            // themselves before adding.
            return false;
        }
    });

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;
        // viewType is the ordinal returned by getItemViewType, so values() maps it straight back
        // to the item type.
        ProfileItemType type = ProfileItemType.values()[viewType];
        switch (type) {
           case INFO:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_info_list_item, parent, false);
                vh = new InfoViewHolder(v);
                break;
            case ACCOUNTS:
                View av = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_accounts_list_item, parent, false);
                vh = new AccountsViewHolder(av);
                break;
            case ACTIONS:
                View actionsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_actions_list_item, parent, false);
                vh = new ActionsViewHolder(actionsView);
                break;
            case PHOTOS:
                View photosView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_photos_list_item, parent, false);
                vh = new PhotosViewHolder(photosView);
                break;
            // Plain detail rows and the expand row share one layout; the holder keeps the type to
            // decide what a click does.
            case DETAILS:
            case DETAILS_EXPAND:
                View dv = LayoutInflater.from(parent.getContext()).inflate(R.layout.icon_title_text_list_item, parent, false);
                vh = new DetailViewHolder(dv, type);
                break;
            case FOOTER:
                // The footer uses the platform's single-line list item, whose TextView is
                // android.R.id.text1.
                View fv = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                vh = new FooterViewHolder(fv);
                break;
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType().ordinal();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int pos) {
        LogUtils.log("ProfileListInfoAdapter onBindViewHolder position=" + pos + " type=" + items.get(pos).getType());

        ProfileItem item = items.get(pos);
        switch (item.getType()) {
            case INFO:
                bindInfo((InfoViewHolder)holder, item.getInfoName(), item.getInfoStatus());
                break;
            case ACCOUNTS:
                bindAccounts((AccountsViewHolder)holder, item.getAccounts());
                break;
            case ACTIONS:
                bindActions((ActionsViewHolder)holder, item.getCounters());
                break;
            case PHOTOS:
                bindPhotos((PhotosViewHolder)holder, item.getPhotos());
                break;
            case DETAILS:
            case DETAILS_EXPAND:
                bindDetail((DetailViewHolder)holder, item.getDetail());
                break;
            case FOOTER:
                ((FooterViewHolder)holder).footerText.setText("" + pos);
                break;
        }
    }

    /**
     * A null status hides the status line entirely instead of leaving an empty gap; a non-null
     * status is set and shown.
     */
    private void bindInfo(InfoViewHolder holder, String name, String status) {
        holder.nameView.setText(name);
        if (status != null) {
            holder.statusView.setText(status);
        }
        holder.statusView.setVisibility(status != null ? View.VISIBLE : View.GONE);
    }

    private void bindAccounts(AccountsViewHolder holder, ArrayList<User> accounts) {
        LogUtils.log("ProfileListInfoAdapter onBindAccountsViewHolder");

        // Holders are recycled, so the container is emptied before each bind; without this,
        // account views from an earlier bind would pile up.
        holder.accountsContainer.removeAllViews();

        for (User acc : accounts) {
            addAccountView(acc, holder.accountsContainer);
        }
        // The add button always comes last, after one avatar per account, even when the account
        // list is empty.
        addMoreButton(holder.accountsContainer);
    }

    private void addAccountView(final User acc, final ViewGroup container) {
        LogUtils.log("ProfileListInfoAdapter addAccountView acc=" + acc);

        ViewGroup accView = (ViewGroup)LayoutInflater.from(container.getContext()).inflate(R.layout.photo_box_mat, container, false);
        // The layout params come from inflating with the container as parent (attach false), which
        // is what lets this cast to LinearLayout params and the 16 dp left margin work.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)accView.getLayoutParams();
        llp.leftMargin = (int)DisplayUtils.dpToPx(16, container.getContext());

        ImageView photo = (ImageView)accView.findViewById(R.id.ivPhoto);
        ImageView icon = (ImageView)accView.findViewById(R.id.ivIcon);
        ImageView vip = (ImageView)accView.findViewById(R.id.ivVip);

        Resources res = container.getContext().getResources();
        // Network icon and colour arrays are handed to User.bindAvatar and recycled right after,
        // as TypedArray requires once reading is done.
        TypedArray iconArr = res.obtainTypedArray(R.array.networkIconSmall);
        TypedArray colorArr = res.obtainTypedArray(R.array.networkIconColor);
        User.bindAvatar(acc, accView, photo, icon, vip, iconArr, colorArr);
        iconArr.recycle();
        colorArr.recycle();

        container.addView(accView);

        // The listener keeps the account it was built for, so each avatar reports its own User
        // along with the clicked view for a shared-element transition.
        accView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountListener != null) {
                    accountListener.onAccountClicked(acc, v);
                }
            }
        });
    }

    private void addMoreButton(ViewGroup container) {
        Resources res = container.getContext().getResources();
        Drawable plusD = res.getDrawable(R.drawable.ic_fab_add);
        // MULTIPLY blends the accent colour into the plus icon's pixels, while the button
        // background is forced to white below.
        plusD.setColorFilter(res.getColor(R.color.myAccentColor), PorterDuff.Mode.MULTIPLY);
        int size = (int)DisplayUtils.dpToPx(48, container.getContext());
        int margin = (int)DisplayUtils.dpToPx(16, container.getContext());
        // Width is 48 dp plus the 16 dp margin and height is 48 dp, with the margin also set as
        // left margin to space the button from the last avatar.
        LinearLayout.LayoutParams plusLp = new LinearLayout.LayoutParams(size + margin, size);
        plusLp.leftMargin = margin;
        FloatingActionButton fab = new FloatingActionButton(container.getContext());
        fab.setImageDrawable(plusD);
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        fab.setScaleType(ImageView.ScaleType.CENTER);
        container.addView(fab, plusLp);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (accountListener != null) {
                    accountListener.onAddClicked(view);
                }
            }
        });
    }

    private void bindActions(ActionsViewHolder holder, Counters counters) {
        LogUtils.log("ProfileListInfoAdapter onBindActionsViewHolder ");

        // Cleared first for the same recycling reason as the accounts container.
        holder.actionsContainer.removeAllViews();

        // Only non-zero counters get a tile, always in the order friends, photos, audios, videos;
        // all four at zero leaves the row empty.
        if (counters.getFriends() != 0) {
            addActionItem(ActionType.FRIENDS, counters.getFriends(), holder.actionsContainer);
        }
        if (counters.getPhotos() != 0) {
            addActionItem(ActionType.PHOTOS, counters.getPhotos(), holder.actionsContainer);
        }
        if (counters.getAudios() != 0) {
            addActionItem(ActionType.AUDIOS, counters.getAudios(), holder.actionsContainer);
        }
        if (counters.getVideos() != 0) {
            addActionItem(ActionType.VIDEOS, counters.getVideos(), holder.actionsContainer);
        }
    }

    private void addActionItem(final ActionType type, int count, ViewGroup container) {
        View actionItem = LayoutInflater.from(container.getContext()).inflate(R.layout.profile_action_item, container, false);

        ImageView icon = (ImageView)actionItem.findViewById(R.id.ivIcon);
        TextView countTv = (TextView)actionItem.findViewById(R.id.tvCount);
        TextView title = (TextView)actionItem.findViewById(R.id.tvName);

        final int resIcon, resTitle;
        // Icon and count are exclusive: a zero count shows the icon, any other count shows the
        // number in its place; from bindActions the count is never zero, so the number shows.
        icon.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        countTv.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
        // Counts are shortened by size: 999 stays "999", 1234 becomes "1.2K" with one decimal,
        // 45678 rounds to "46K", and 2500000 becomes "2.5M"; Locale.US keeps a dot as the decimal
        // separator. Values from 9950 to 9999 round up to "10.0K".
        countTv.setText(count == 0 ? "" : (count < 1000 ? String.valueOf(count)
                                    : (count < 10000 ? String.format(Locale.US, "%.1f", count / 1000f) + "K"
                                    : (count < 1000000 ? String.valueOf(Math.round((double) (count / 1000f))) + "K"
                                    : (count >= 1000000 ? String.format(Locale.US, "%.1f", count / 1000000f) + "M" : String.valueOf(count))))));
        // Each ActionType maps to one drawable and one title string; the default branch throws so
        // a new enum constant without a mapping fails at once.
        switch (type) {
            case FRIENDS:
                resIcon = R.drawable.ic_drawer_friends;
                resTitle = R.string.friends;
                break;
            case PHOTOS:
                resIcon = R.drawable.ic_drawer_photos;
                resTitle = R.string.photo_short;
                break;
            case AUDIOS:
                resIcon = R.drawable.ic_drawer_audio;
                resTitle = R.string.audio;
                break;
            case VIDEOS:
                resIcon = R.drawable.ic_drawer_video;
                resTitle = R.string.video;
                break;
            default:
                throw new IllegalArgumentException("Wrong action type");
        }
        icon.setImageResource(resIcon);
        title.setText(resTitle);

        // The tile reports only its ActionType, not the count.
        actionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemListener != null) {
                    itemListener.onActionClicked(type);
                }
            }
        });

        container.addView(actionItem);
    }

    private void bindPhotos(PhotosViewHolder holder, final ArrayList<Photo> photos) {
        // Emptied before rebinding so recycled strips never show the previous photos.
        holder.photosContainer.removeAllViews();

        Context context = holder.itemView.getContext();
        // Each thumbnail gets an equal share of the screen width, capped at 150 dp; e.g. 1080 px
        // across 3 photos gives 360 px each, unless 150 dp converts to fewer pixels, in which case
        // the cap is used.
        int size = context.getResources().getDisplayMetrics().widthPixels / photos.size();
        int maxSize = (int)DisplayUtils.dpToPx(150, context);
        if (size > maxSize) {
            size = maxSize;
        }

        for (final Photo photo : photos) {
            ImageView iv = new ImageView(context);
            iv.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
            // The photo id becomes the transition name so the click listener's view can serve as a
            // shared element for the tapped photo.
            iv.setTransitionName(photo.getPid());
            holder.photosContainer.addView(iv);

            // Picasso runs on the application context so an image load does not hold a reference
            // to the hosting screen; fit() waits for the view's measured size before cropping.
            Picasso.with(context.getApplicationContext())
                    .load(photo.getImage_s())
                    .centerCrop()
                    .fit()
                    .placeholder(R.drawable.photo_profile_placeholder)
                    .into(iv);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        // The whole list is passed along with the tapped photo so the receiver can
                        // page through all of them.
                        itemListener.onPhotoClicked(photo, photos, v);
                    }
                }
            });
        }
    }

    private void bindDetail(DetailViewHolder holder, ContactInfo detail) {
        Context context = holder.itemView.getContext();
        LogUtils.log("ProfileListInfoAdapter onBindDetailsViewHolder ");

        String primary, secondary = null;
        int icon, primaryColor, iconColor;

        // A non-null value marks a real detail row; the expand row is built with a null value and
        // so takes the else branch.
        if (detail.getValue() != null) {
            primary = detail.getValue();
            secondary = detail.getLabel();
            icon = detail.getPosition();
            primaryColor = 0xFF000000;
            iconColor = accentColor != 0 ? accentColor : 0xFF888888;
        } else {
            // For the expand row the selected flag holds the expanded state: selected shows the
            // collapse text and icon, unselected shows expand.
            primary = context.getString(detail.isSelected() ? R.string.collapse : R.string.expand);
            icon = detail.isSelected() ? R.drawable.ic_collapse_vector : R.drawable.ic_more_horiz_vector;
            // The expand row's text and icon share one colour, preferring the set accent colour
            // over the myAccentColor resource.
            primaryColor = accentColor != 0 ? accentColor : context.getResources().getColor(R.color.myAccentColor);
            iconColor = primaryColor;
        }

        holder.icon.setImageResource(icon);
        // Rows with no icon and the VIBER and SKYPE rows get a tint list of colour 0 instead of
        // the icon colour; every other row is tinted with iconColor.
        if (icon == 0
                || detail.getContactType() == ContactInfo.ContactType.VIBER
                || detail.getContactType() == ContactInfo.ContactType.SKYPE) {
            ColorStateList iconColorList = new ColorStateList(new int[][] { new int[0] }, new int[]{0});
            holder.icon.setColorFilter(iconColorList);
        } else {
            ColorStateList iconColorList = new ColorStateList(new int[][] { new int[0] }, new int[]{iconColor});
            holder.icon.setColorFilter(iconColorList);
        }

        // A label, when present, becomes the main line and the value drops to the second line;
        // e.g. an interests entry shows the interests title above the user's text, while a phone
        // row shows just the number.
        holder.primaryText.setText(secondary != null ? secondary : primary);
        holder.primaryText.setTextColor(primaryColor);
        holder.secondaryText.setText(secondary != null ? primary : "");
        holder.secondaryText.setVisibility(secondary != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setDetailInfo(User user, Context context) {
        LogUtils.log("ProfileListInfoAdapter setDetailInfo");

        // clearDetails runs first and opens and closes its own batch, so old detail, expand and
        // photo rows are gone before the new batch begins; ACTIONS rows are not removed there.
        clearDetails();
        // Batching holds back adapter notifications until endBatchedUpdates, so the whole rebuild
        // reaches the RecyclerView as grouped changes.
        items.beginBatchedUpdates();
        ArrayList<ContactInfo> details = new ArrayList<>();

        if (user.getBirthDay() != null) {
            String birthStr;

            Calendar c = Calendar.getInstance();
            c.setTime(user.getBirthDay());
            // A birth year of 1 is read as year-unknown, so the date is shown as day and month
            // only.
            String birthdayFormat = (c.get(Calendar.YEAR) != 1) ? "d MMMM yyyy" : "d MMMM";
            birthStr = DateUtils.getInstance().formatDateWithPattern(user.getBirthDay(), birthdayFormat, context);

            details.add(new ContactInfo(R.drawable.ic_birthday_vector, birthStr, null));
        }

        if (user.getPhone() != null) {
            // A phone not starting with "+" or "0" gets a leading "+", e.g. "123" becomes "+123",
            // while "0123" is left as is.
            String phone = user.getPhone().startsWith("+") || user.getPhone().startsWith("0") ? user.getPhone() : "+" + user.getPhone();
            details.add(new ContactInfo(R.drawable.ic_phone_vector, phone, null, ContactInfo.ContactType.PHONE));
        }

        DetailInfo detailInfo = user.getDetailInfo();
        if (detailInfo != null) {
            // Counter tiles are added only when the user's network id is 3.
            if (user.getNetworkId() == 3) {
                addActions(detailInfo.getCounters());
            }

            if (detailInfo.getPhotos() != null) {
                ProfileItem photoItem = new ProfileItem(ProfileItemType.PHOTOS);
                photoItem.setPhotos(detailInfo.getPhotos());
                items.add(photoItem);
            }

            if (detailInfo.getPhones() != null) {
                for (String phone : detailInfo.getPhones()) {
                    if (phone != null) {
                        details.add(new ContactInfo(R.drawable.ic_phone_vector, phone, null, ContactInfo.ContactType.PHONE));
                    }
                }
            }

            if (detailInfo.getEmails() != null) {
                for (String email : detailInfo.getEmails()) {
                    if (email != null) {
                        details.add(new ContactInfo(R.drawable.ic_email_vector, email, null, ContactInfo.ContactType.EMAIL));
                    }
                }
            }

            // City and country are joined with ", ", the country name winning over the country
            // code; e.g. city Paris with only code FR gives "Paris, France" in an English default
            // locale, and no city or country adds no row.
            StringBuilder sb = new StringBuilder();
            if (detailInfo.getCity() != null) {
                sb.append(detailInfo.getCity());
            }
            if (detailInfo.getCountry() != null) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(detailInfo.getCountry());
            } else if (detailInfo.getCountryCode() != null) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                // Locale with an empty language and the code as region turns the two-letter code
                // into a country name in the device language.
                sb.append(new Locale("", detailInfo.getCountryCode()).getDisplayCountry(Locale.getDefault()));
            }
            if (sb.length() != 0) {
                details.add(new ContactInfo(R.drawable.ic_home_vector, sb.toString(), null));
            }

            if (detailInfo.getSites() != null) {
                for (String site : detailInfo.getSites()) {
                    if (site != null) {
                        details.add(new ContactInfo(R.drawable.ic_link_vector, site, null, ContactInfo.ContactType.LINK));
                    }
                }
            }

            if (detailInfo.getSkype() != null) {
                details.add(new ContactInfo(R.drawable.ic_skype_vector, detailInfo.getSkype(), null, ContactInfo.ContactType.SKYPE));
            }
            if (detailInfo.getViber() != null) {
                details.add(new ContactInfo(R.drawable.ic_viber_vector, detailInfo.getViber(), null, ContactInfo.ContactType.VIBER));
            }
            if (detailInfo.getVideo() != null) {
                details.add(new ContactInfo(R.drawable.ic_link_video_vector, detailInfo.getVideo(), null, ContactInfo.ContactType.LINK));
            }

            if (detailInfo.getInterests() != null) {
                // Interest-style entries pass 0 as first argument and a localised title as label,
                // which bindDetail shows as a heading line above the text.
                details.add(new ContactInfo(0, detailInfo.getInterests(), context.getString(R.string.interests)));
            }
            if (detailInfo.getMusic() != null) {
                details.add(new ContactInfo(0, detailInfo.getMusic(), context.getString(R.string.music)));
            }
            if (detailInfo.getBooks() != null) {
                details.add(new ContactInfo(0, detailInfo.getBooks(), context.getString(R.string.books)));
            }
            if (detailInfo.getGames() != null) {
                details.add(new ContactInfo(0, detailInfo.getGames(), context.getString(R.string.games)));
            }
            if (detailInfo.getMovies() != null) {
                details.add(new ContactInfo(0, detailInfo.getMovies(), context.getString(R.string.movies)));
            }
            if (detailInfo.getTv() != null) {
                details.add(new ContactInfo(0, detailInfo.getTv(), context.getString(R.string.tv)));
            }
            if (detailInfo.getAbout() != null) {
                details.add(new ContactInfo(0, detailInfo.getAbout(), context.getString(R.string.about)));
            }

        }

        // The first three details are always shown, the rest only when expanded
        for (int i = 0; i < details.size(); ++i) {
            ContactInfo detail = details.get(i);
            if (i < 3) {
                // Marking the visible entries selected is what keeps them in place:
                // hideExpandedDetails removes only DETAILS rows whose entry is not selected.
                detail.setSelected(true);
                ProfileItem item = new ProfileItem(ProfileItemType.DETAILS);
                item.setDetail(detail);
                items.add(item);
            } else {
                expandedDetails.add(detail);
            }
        }

        if (expandedDetails.size() > 0) {
            ProfileItem item = new ProfileItem(ProfileItemType.DETAILS_EXPAND);
            // A ContactInfo with a null value is what bindDetail recognises as the expand row; its
            // selected flag then tracks expand state.
            item.setDetail(new ContactInfo(0, null, null));
            items.add(item);
        }
        items.endBatchedUpdates();
    }

    private void addActions(Counters counters) {
        LogUtils.log("ProfileListInfoAdapter addActions " + counters);

        // A null counters object or all four counts at zero adds no ACTIONS row at all.
        if (counters != null &&
                (counters.getAudios() != 0
                || counters.getVideos() != 0
                || counters.getPhotos() != 0
                || counters.getFriends() != 0)) {
            ProfileItem item = new ProfileItem(ProfileItemType.ACTIONS);
            item.setCounters(counters);
            items.add(item);
        }
    }

    public void setAccounts(ArrayList<User> accounts) {
        // Any existing ACCOUNTS row is removed first because add never replaces; the scan runs
        // from the end so removal keeps earlier indexes valid, and stops after the first match.
        for (int i = items.size() - 1; i >= 0; --i) {
            ProfileItem item = items.get(i);
            if (item.getType() == ProfileItemType.ACCOUNTS) {
                items.removeItemAt(i);
                break;
            }
        }

        // The new list is stored by reference on the item and read back at bind time and by
        // getNetworkIds.
        ProfileItem item = new ProfileItem(ProfileItemType.ACCOUNTS);
        item.setAccounts(accounts);
        items.add(item);
    }

    public void setInfo(String name, String status) {
        // Same replace pattern as setAccounts: drop the one INFO row if present, then add the new
        // one so its SortedList position is recomputed.
        for (int i = items.size() - 1; i >= 0; --i) {
            if (items.get(i).getType() == ProfileItemType.INFO) {
                items.removeItemAt(i);
                break;
            }
        }

        ProfileItem item = new ProfileItem(ProfileItemType.INFO);
        item.setInfoName(name);
        item.setInfoStatus(status);
        items.add(item);
    }

    /**
     * Collects network ids from the first ACCOUNTS row only, in account order; with no such row
     * the result is an empty list.
     */
    public ArrayList<Integer> getNetworkIds() {
        ArrayList<Integer> networkIds = new ArrayList<>();

        for (int i = 0; i < items.size(); ++i) {
            ProfileItem item = items.get(i);
            if (item.getType() == ProfileItemType.ACCOUNTS) {
                for (User acc : item.getAccounts()) {
                    networkIds.add(acc.getNetworkId());
                }
                break;
            }
        }

        return networkIds;
    }

    private void showExpandedDetails() {
        // The parked entries are inserted as ordinary DETAILS rows; type ordering keeps them above
        // the expand row.
        items.beginBatchedUpdates();
        for (ContactInfo detail : expandedDetails) {
            ProfileItem item = new ProfileItem(ProfileItemType.DETAILS);
            item.setDetail(detail);
            items.add(item);
        }
        items.endBatchedUpdates();
    }

    private void hideExpandedDetails() {
        items.beginBatchedUpdates();
        // Walking from the end lets removeItemAt run without shifting indexes still to be visited.
        for (int i = items.size() - 1; i >= 0; --i) {
            ProfileItem item = items.get(i);
            // Only entries never marked selected are removed, so the three always-visible details
            // survive a collapse.
            if (item.getType() == ProfileItemType.DETAILS && !item.getDetail().isSelected()) {
                items.removeItemAt(i);
            }
        }
        items.endBatchedUpdates();
    }

    private void clearDetails() {
        items.beginBatchedUpdates();
        for (int i = items.size() - 1; i >= 0; --i) {
            ProfileItem item = items.get(i);
            // Photos are cleared here too because setDetailInfo rebuilds the photo row from the
            // same DetailInfo.
            if (item.getType() == ProfileItemType.DETAILS
                    || item.getType() == ProfileItemType.DETAILS_EXPAND
                    || item.getType() == ProfileItemType.PHOTOS) {
                items.removeItemAt(i);
            }
        }
        // Emptied with the rows so a later expand cannot reinsert details from an earlier user.
        expandedDetails.clear();
        items.endBatchedUpdates();
    }

    /**
     * Takes effect on the next bind only; rows already on screen keep their colours until rebound.
     */
    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    /**
     * One item class serves every row kind; only the fields that match its type are set, and the
     * bind methods read just those.
     */
    public static class ProfileItem {
        public enum ProfileItemType {
            INFO,
            ACCOUNTS,
            ACTIONS,
            PHOTOS,
            DETAILS,
            DETAILS_EXPAND,
            WALL,
            FOOTER
        }
        private final ProfileItemType type;
        private ContactInfo detail;
        private Counters counters;
        private ArrayList<User> accounts;
        private String infoName;
        private String infoStatus;
        private ArrayList<Photo> photos;

        public ProfileItem(ProfileItemType type) {
            this.type = type;
        }

        public ProfileItemType getType() {
            return type;
        }

        public ContactInfo getDetail() {
            return detail;
        }

        public void setDetail(ContactInfo detail) {
            this.detail = detail;
        }

        public void setCounters(Counters counters) {
            this.counters = counters;
        }

        public Counters getCounters() {
            return counters;
        }

        public void setAccounts(ArrayList<User> accounts) {
            this.accounts = accounts;
        }

        public ArrayList<User> getAccounts() {
            return accounts;
        }

        public void setInfoName(String infoName) {
            this.infoName = infoName;
        }

        public String getInfoName() {
            return infoName;
        }

        public void setInfoStatus(String infoStatus) {
            this.infoStatus = infoStatus;
        }

        public String getInfoStatus() {
            return infoStatus;
        }

        public void setPhotos(ArrayList<Photo> photos) {
            this.photos = photos;
        }
        public ArrayList<Photo> getPhotos() {
            return photos;
        }
    }

    /**
     * Holders are inner classes so their click handlers can reach the adapter's listeners and
     * items.
     */
    private class InfoViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView statusView;

        public InfoViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView)itemView.findViewById(R.id.tvInfoName);
            statusView = (TextView)itemView.findViewById(R.id.tvInfoStatus);
        }
    }

    private class AccountsViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout accountsContainer;
        /**
         * The more button exists in the inflated layout and is wired once here, unlike the add
         * button, which bindAccounts recreates on each bind.
         */
        private final View moreButton;

        public AccountsViewHolder(View itemView) {
            super(itemView);
            accountsContainer = (LinearLayout)itemView.findViewById(R.id.contAccounts);
            moreButton = itemView.findViewById(R.id.ivMore);

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accountListener != null) {
                        accountListener.onMoreClicked(v);
                    }
                }
            });
        }
    }

    private class PhotosViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout photosContainer;

        public PhotosViewHolder(View itemView) {
            super(itemView);
            // The inflated root itself is the photo container, so profile_photos_list_item must
            // have a LinearLayout as root for this cast.
            photosContainer = (LinearLayout)itemView;
        }
    }

    private class ActionsViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout actionsContainer;

        public ActionsViewHolder(View itemView) {
            super(itemView);
            actionsContainer = (LinearLayout)itemView.findViewById(R.id.actions);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private final TextView footerText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            footerText = (TextView)itemView.findViewById(android.R.id.text1);
        }
    }

    private class DetailViewHolder extends RecyclerView.ViewHolder {
        /**
         * TintableImageView is needed because bindDetail tints icons through setColorFilter with a
         * ColorStateList.
         */
        private final TintableImageView icon;
        private final TextView primaryText;
        private final TextView secondaryText;

        /**
         * The type fixed at creation is trusted in the click handler; holders are only reused for
         * the same view type, so it matches the bound item.
         */
        public DetailViewHolder(View itemView, final ProfileItemType type) {
            super(itemView);
            icon = (TintableImageView)itemView.findViewById(R.id.ivIcon);
            primaryText = (TextView)itemView.findViewById(R.id.tvPrimary);
            secondaryText = (TextView)itemView.findViewById(R.id.tvSecondary);

            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION means the row was removed or the layout is pending, so no item
                    // can be looked up.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    ProfileItem item = items.get(getAdapterPosition());
                    final ContactInfo detail = item.getDetail();
                    if (type == ProfileItemType.DETAILS_EXPAND) {
                        // Flip first, then show or hide, so the set of visible rows matches the
                        // new flag before listeners hear of it.
                        detail.setSelected(!detail.isSelected());
                        if (detail.isSelected()) {
                            showExpandedDetails();
                        } else {
                            hideExpandedDetails();
                        }
                        // Rebinding the expand row swaps its text and icon between expand and
                        // collapse.
                        notifyItemChanged(getAdapterPosition());
                        if (expandListener != null) {
                            expandListener.onExpandChanged(detail.isSelected());
                        }
                    } else if (type == ProfileItemType.DETAILS && detail.getContactType() != null) {
                        Intent intent = null;
                        switch (detail.getContactType()) {
                            case PHONE:
                                // Dial opens the dialer with the number filled in but does not
                                // place the call.
                                intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", detail.getValue(), null));
                                break;
                            case SKYPE:
                                intent = new Intent(Intent.ACTION_VIEW);
                                // An explicit component targets one app's activity, so without
                                // that app installed startActivity throws and the catch below
                                // swallows it.
                                intent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
                                intent.setData(Uri.parse("skype:" + detail.getValue() + "?chat"));
                                break;
                            case VIBER:
                                // Sends an sms-scheme intent limited to one package, also passing
                                // the number as an address extra.
                                intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("sms", detail.getValue(), null));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setPackage("com.viber.voip");
                                intent.putExtra("address", detail.getValue());
                                break;
                            case LINK:
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detail.getValue()));
                                break;
                            case EMAIL:
                                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", detail.getValue(), null));
                                // Wrapping in a chooser asks the user to pick the mail app each
                                // time, with the send_email title.
                                intent = Intent.createChooser(intent, v.getResources().getString(R.string.send_email));
                                break;
                        }

                        if (intent != null) {
                            try {
                                // A missing handler only prints the stack trace, so a tap on a row
                                // with no matching app silently does nothing.
                                v.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Kinds of counter tiles; addActionItem has one icon and title mapping per constant.
     */
    public enum ActionType {
        FRIENDS,
        PHOTOS,
        AUDIOS,
        VIDEOS
    }

    /**
     * May be set after rows are bound, since click handlers read the field at click time.
     */
    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setAccountListener(AccountListener accountListener) {
        this.accountListener = accountListener;
    }
}
