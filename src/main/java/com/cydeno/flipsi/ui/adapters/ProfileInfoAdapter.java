/*
 * Specialises the inherited profile list adapter: it supplies a fixed tint and a photo header with
 * a change-photo button, and fills the items list with the profile rows to show. addBasicFields
 * reads the account for name, phone and email, and reads the user's DetailInfo and Privacy for the
 * rest. When those are missing it falls back to empty text and privacy 0. Rows are appended in a
 * fixed order, and the city row appears only after a non-empty country.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.objects.DetailInfo;
import com.cydeno.flipsi.objects.Privacy;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapters.EditProfileListAdapter.ProfileItem.ItemType;

public class ProfileInfoAdapter extends EditProfileListAdapter {

    @Override
    protected ColorStateList createDefaultTint() {
        return new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{Color.parseColor("#cf9e08")});
    }

    @Override
    protected RecyclerView.ViewHolder createPhotoViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.edit_vip_profile_photo_item,
                parent, false);
        return new PhotoViewHolder(v);
    }

    @Override
    protected void bindPhoto(String photo, int uid, Background background, RecyclerView.ViewHolder holder) {
        PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
        User.bindAvatar(photo, false, true, uid, photoHolder.photoBox,
                photoHolder.photoView, photoHolder.iconView, photoHolder.vipIcon, null, null);
        photoHolder.photoBox.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void addBasicFields(User contentUser, Account account, Context ctx) {
        ProfileItem i = new ProfileItem(ItemType.FLIPSI_NAME);
        i.title = ctx.getString(R.string.name);
        // The name falls back to the phone number when no first name is set.
        i.value = account.getFirst_name() != null ? account.getFirst_name() : account.getPhone();
        items.add(i);

        i = new ProfileItem(ItemType.STATUS);
        i.title = ctx.getString(R.string.status);
        i.value = ((contentUser.getStatusMsg() != null) ? contentUser.getStatusMsg() : "");
        items.add(i);

        DetailInfo dI = contentUser.getDetailInfo();
        // dI and privacy may both be null; each row below checks them and falls back to empty text
        // or privacy 0.
        Privacy privacy = dI != null ? dI.getPrivacy() : null;

        i = new ProfileItem(ItemType.PHOTOS);
        i.photos = (dI != null) ? dI.getPhotos() : null;
        i.privacy = privacy != null ? privacy.photos : 0;
        items.add(i);

        i = new ProfileItem(ItemType.PHONE);
        i.title = ctx.getString(R.string.phone_number);
        // The stored number is shown with a plus sign in front, e.g. 123 becomes +123; a missing
        // number gives empty text.
        i.value = (account.getPhone() != null)
                ? "+" + account.getPhone()
                : "";
        i.iconRes = R.drawable.ic_phone_vector;
        i.privacy = (privacy != null) ? privacy.phone : 0;
        items.add(i);

        i = new ProfileItem(ItemType.EMAIL);
        i.title = ctx.getString(R.string.email);
        i.value = ((account.getEmail() != null)
                ? account.getEmail()
                : "");
        i.iconRes = R.drawable.ic_email_vector;
        i.privacy = (privacy != null) ? privacy.email : 0;
        items.add(i);

        //country
        i = new ProfileItem(ItemType.COUNTRY);
        i.title = ctx.getString(R.string.country);
        i.value = (dI != null && dI.getCountryCode() != null)
                ? dI.getCountryCode()
                : "";
        i.iconRes = R.drawable.ic_home_vector;
        i.privacy = (privacy != null) ? privacy.address : 0;
        items.add(i);

        //city
        if (!i.value.isEmpty()) {
            i = new ProfileItem(ItemType.CITY);
            i.title = ctx.getString(R.string.city);
            i.value = (dI != null && dI.getCity() != null) ? dI.getCity() : "";
            items.add(i);
        }

        //site
        i = new ProfileItem(ItemType.SITE);
        i.title = ctx.getString(R.string.site);
        // Only the first entry of the sites array is shown.
        i.value = (dI != null && dI.getSites() != null && dI.getSites()[0] != null)
                ? dI.getSites()[0]
                : "";
        i.iconRes = R.drawable.ic_link_vector;
        i.privacy = (privacy != null) ? privacy.site : 0;
        items.add(i);

        //skype
        i = new ProfileItem(ItemType.SKYPE);
        i.title = ctx.getString(R.string.skype);
        i.value = (dI != null && dI.getSkype() != null) ? dI.getSkype() : "";
        i.iconRes = R.drawable.ic_skype_vector;
        i.privacy = (privacy != null) ? privacy.skype : 0;
        items.add(i);

        //video
        i = new ProfileItem(ItemType.VIDEO);
        i.title = ctx.getString(R.string.video);
        i.value = (dI != null && dI.getVideo() != null) ? dI.getVideo() : "";
        i.iconRes = R.drawable.ic_link_video_vector;
        i.privacy = (privacy != null) ? privacy.video : 0;
        items.add(i);
    }

    /**
     * Holder for the photo header row; its views come from the layout inflated in
     * createPhotoViewHolder.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        final ImageView photoView, iconView, vipIcon;
        final TextView changePhotoButton;
        final ViewGroup photoBox;

        public PhotoViewHolder(View v) {
            super(v);
            photoBox = (ViewGroup) v.findViewById(R.id.include_photo_box);
            photoView = (ImageView) v.findViewById(R.id.ivPhoto);
            iconView = (ImageView) v.findViewById(R.id.ivIcon);
            vipIcon = (ImageView) v.findViewById(R.id.ivVip);
            changePhotoButton = (TextView) v.findViewById(R.id.btnChangePhoto);
            // The photo and badge are sized from the height set on the box in the layout, so that
            // height must be a fixed size: a box of 200 px gives a 184 px photo and a 60 px badge.
            int fullSize = photoBox.getLayoutParams().height;
            int innerSize = (int) (fullSize * .92f);
            int iconSize = (int) (fullSize * .3f);
            photoView.getLayoutParams().height = innerSize;
            photoView.getLayoutParams().width = innerSize;
            vipIcon.getLayoutParams().height = iconSize;
            vipIcon.getLayoutParams().width = iconSize;
            changePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // callback is inherited and may be unset, in which case the tap is ignored.
                    if (callback != null)
                        callback.onPhotoClick();
                }
            });
        }
    }

}
