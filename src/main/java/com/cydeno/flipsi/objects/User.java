/*
 * Represents a chat contact stored in the user table through ORMLite, with friendship state,
 * presence, VIP flag and profile details, and carries it between Android components as a
 * Parcelable. Display helpers build a readable name from whichever of first, last and nick name,
 * phone or uid is set. The static bindAvatar, bindGroupAvatar and bindNetIcon fill avatar views:
 * Picasso loads the photo asynchronously, the background circle shows online or VIP state, and
 * bindNetIcon colours a per-network badge from two TypedArrays indexed by network id. equals and
 * hashCode depend on uid alone.
 */
package com.cydeno.flipsi.objects;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.database.dao.UserDao;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.picasso.Picasso;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

@DatabaseTable(tableName = "user", daoClass = UserDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$User")
public class User implements Parcelable {

    /**
     * These are the values kept in friendStatus; getFromUser assigns IS_ME, and this class only
     * stores and returns the others.
     */
    public static final int UNKNOWN = 0;
    public static final int NO_FRIEND = 1;
    public static final int FRIEND_OUT_REQUEST = 2;
    public static final int FRIEND_IN_REQUEST = 3;
    public static final int IS_FRIEND = 4;
    public static final int IS_ME = 5;

    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private int _id;

    @DatabaseField(columnName = "uid")
    private String uid;

    @DatabaseField(columnName = "yahoo_guid")
    private String yahooGUID;

    @DatabaseField(columnName = "network_id")
    private int networkId;

    /**
     * Foreign links to the result objects this user was loaded with; foreignAutoRefresh makes
     * ORMLite load them when the user is queried. Neither is parceled or compared.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "message_result_id")
    private MessageResult msgRes;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "friends_result_id")
    private FriendsResult friendRes;

    @DatabaseField(columnName = "first_name")
    private String firstName;

    @DatabaseField(columnName = "last_name")
    private String lastName;

    @DatabaseField(columnName = "nick_name")
    private String nickName;

    @DatabaseField(columnName = "is_online")
    private boolean isOnline;

    @DatabaseField(columnName = "is_favorite")
    private boolean isFavorite;

    @DatabaseField(columnName = "is_vip")
    private boolean isVip;

    @DatabaseField(columnName = "friend_status")
    private int friendStatus;

    @DatabaseField(columnName = "last_seen")
    private long lastSeen;

    @DatabaseField(columnName = "birthday")
    private Date birthDay;

    @DatabaseField(columnName = "status_msg")
    private String statusMsg;

    @DatabaseField(columnName = "photo_url")
    private String photoUrl;

    @DatabaseField(columnName = "photo_url_big")
    private String photoUrlBig;

    @DatabaseField(columnName = "phone")
    private String phone;

    /**
     * This is neither a database column nor part of the parcel, so it is lost when the user is
     * reloaded or passed through a parcel.
     */
    private DetailInfo detailInfo;

    public User() {
    }

    public int getBaseId() {
        return _id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getYahooGUID() {
        return yahooGUID;
    }

    public void setYahooGUID(String yahooGUID) {
        this.yahooGUID = yahooGUID;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    /**
     * Falls back step by step: first and last name, then nick name, then phone with a leading
     * plus, then uid. For example, first "Ann" and last "Lee" give "Ann Lee"; only phone "123"
     * gives "+123"; nothing but uid "u1" gives "u1".
     */
    public String getName() {
        String name = "";
        if (getFirstName() != null) {
            name += getFirstName();
        }
        if (getLastName() != null) {
            name += " " + getLastName();
        }
        // Reached when the first and last names added nothing; a null or empty nick name moves on
        // to the phone check.
        if (name.isEmpty()) {
            name = getNickName();
        }
        if ((name == null || name.isEmpty()) && getPhone() != null && !getPhone().isEmpty()) {
            name = "+" + getPhone();
        }
        if (name == null || name.isEmpty()) {
            name = getUid();
        }
        return name;
    }

    public String getNameWithNickname() {
        // Without a nick name the result is just getName(). With one, the nick sits between the
        // names: "Ann", "Jo", "Lee" give "Ann Jo Lee", and nick "Jo" alone gives "Jo".
        String name = getNickName() != null ? "" : getName();
        if (getNickName() != null) {
            if (getFirstName() != null) {
                name += getFirstName() + " ";
            }
            name += getNickName();
            if (getLastName() != null) {
                name += " " + getLastName();
            }
        }

        return name;
    }

    public boolean isOnline() {
        // A support account reports online whatever the stored flag says.
        return isSupport() || isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setVip(boolean isVip) {
        this.isVip = isVip;
    }

    public int getFriendStatus() {
        return friendStatus;
    }

    public void setFriendStatus(int friendStatus) {
        this.friendStatus = friendStatus;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public Date getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(Date birthDay) {
        this.birthDay = birthDay;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhotoUrlBig() {
        return photoUrlBig;
    }

    public void setPhotoUrlBig(String photoUrlBig) {
        this.photoUrlBig = photoUrlBig;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String status_msg) {
        this.statusMsg = status_msg;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public DetailInfo getDetailInfo() {
        return detailInfo;
    }

    public void setDetailInfo(DetailInfo detailInfo) {
        this.detailInfo = detailInfo;
    }

    public void setFriendsResult(FriendsResult friendsResult) {
        friendRes = friendsResult;
    }

    @Override
    public int hashCode() {
        // The hash depends only on uid: uid.hashCode() * 41 + 43, or 41 when uid is null. This
        // matches equals, which also compares only uid.
        return hashCombine(41, uid);
    }

    @Override
    public boolean equals(Object other) {
        // Requires the exact User class, so a subclass instance never equals a User; two users
        // with the same uid are equal even on different networks.
        return other != null && other.getClass() == User.class && objectsEqual(((User) other).getUid(), uid);
    }

    private static int hashCombine(int hash, Object value) {
        return value != null ? (value.hashCode() * hash + 43) : hash;
    }

    private static boolean objectsEqual(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Returns the first non-null user whose uid differs from userId. If no entry qualifies, the
     * first element is marked IS_ME and returned; a null or empty list gives null. For example,
     * list [me, bob] with userId equal to me's uid returns bob.
     */
    public static User getFromUser(ArrayList<User> userList, String userId) {
        if (userList != null) {
            for (User user : userList) {
                if (user != null && !user.getUid().equals(userId)) {
                    return user;
                }
            }
            // This changes the list's own element, so the caller sees friendStatus set to IS_ME on
            // that shared object.
            if (userList.size() > 0) {
                User user = userList.get(0);
                user.setFriendStatus(User.IS_ME);

                return user;
            }
        }
        return null;
    }
    // ---------------------------
    // BEGIN User Parcelable implementation
    // ---------------------------

    @Override
    public String toString() {
        // Debug text only; the GUID, status message, photo URLs and _id are not included.
        return "User{" +
            "uid='" + uid + '\'' +
            ", networkId=" + networkId +
            ", firstName='" + firstName + '\'' +
            ", lastName='" + lastName + '\'' +
            ", nickName='" + nickName + '\'' +
            ", isOnline=" + isOnline +
            ", isFavorite=" + isFavorite +
            ", isVip=" + isVip +
            ", friendStatus=" + friendStatus +
            ", lastSeen=" + lastSeen +
            ", phone=" + phone +
            ", birthDay=" + birthDay +
            '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor exactly. Here _id is included, so
        // the database key survives a round trip.
        out.writeInt(_id);
        out.writeString(uid);
        out.writeString(yahooGUID);
        out.writeInt(networkId);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(nickName);
        // Booleans travel as single bytes, 1 for true and 0 for false, and any non-zero byte reads
        // back as true.
        out.writeByte((byte) (isOnline ? 1 : 0));
        out.writeByte((byte) (isFavorite ? 1 : 0));
        out.writeByte((byte) (isVip ? 1 : 0));
        out.writeInt(friendStatus);
        out.writeLong(lastSeen);
        // A null birthday is written as 0 and read back as null, so a Date of exactly 0 ms also
        // comes back as null.
        out.writeLong(birthDay != null ? birthDay.getTime() : 0);
        out.writeString(statusMsg);
        out.writeString(photoUrl);
        out.writeString(photoUrlBig);
        out.writeString(phone);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    private User(Parcel in) {
        _id = in.readInt();
        uid = in.readString();
        yahooGUID = in.readString();
        networkId = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        nickName = in.readString();
        isOnline = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        isVip = in.readByte() != 0;
        friendStatus = in.readInt();
        lastSeen = in.readLong();

        long time = in.readLong();
        birthDay = time != 0 ? new Date(time) : null;

        statusMsg = in.readString();
        photoUrl = in.readString();
        photoUrlBig = in.readString();
        phone = in.readString();
    }

    public static void bindAvatar(User user, ViewGroup avaBg, ImageView avatar, ImageView netIco, ImageView vipMark,
                                  TypedArray netIcoArr, TypedArray netColorArr) {
        // Unpacks the user for the primitive overload. A null user binds with no photo, offline,
        // non-VIP and network 0. A support account passes a null icon array, so its network badge
        // is hidden.
        bindAvatar(user != null ? user.getPhotoUrl() : null, user != null && user.isOnline(), user != null &&
                user.isVip(), user != null ? user.getNetworkId() : 0, avaBg, avatar, netIco, vipMark, user != null &&
                user.isSupport() ? null : netIcoArr, netColorArr);
    }

    public static void bindAvatar(String photoUrl, boolean isOnline, boolean isVip, int netId, ViewGroup avaBg,
                                  ImageView avatar, ImageView netIco, ImageView vipMark, TypedArray netIcoArr,
                                  TypedArray netColorArr) {
        if (photoUrl != null && !photoUrl.isEmpty()) {
            // The ImageView's layout width is used for both target sides, so that width must be an
            // explicit pixel size. For example, 96 loads a 96x96 image and passes 48 to
            // AvatarTransformation.
            int size = avatar.getLayoutParams().width;
            Picasso.with(avaBg.getContext().getApplicationContext()).load(photoUrl).resize(size, size).transform(new AvatarTransformation((int) (size * 0.5f),
                    0)).centerCrop().placeholder(R.drawable.ava_round).into(avatar);
        } else {
            // Cancelling any pending load keeps an earlier photo request for the same ImageView
            // from finishing later and replacing the placeholder.
            Picasso.with(avaBg.getContext().getApplicationContext()).cancelRequest(avatar);
            avatar.setImageResource(R.drawable.ava_round);
        }

        // vipMark may be null here, unlike in bindGroupAvatar.
        if (vipMark != null) {
            vipMark.setVisibility(isVip ? View.VISIBLE : View.GONE);
        }

        // Online outranks VIP: an online VIP user gets the online circle, and only offline VIP
        // users get the VIP circle.
        if (isOnline) {
            avaBg.setBackgroundResource(R.drawable.online_circle);
        } else {
            if (isVip) {
                avaBg.setBackgroundResource(R.drawable.vip_circle);
            } else {
                avaBg.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        bindNetIcon(netId, netIco, netIcoArr, netColorArr);
    }

    public static void bindGroupAvatar(int netId, ImageView avatar, ImageView netIco, ImageView vipMark,
                                       TypedArray netIcoArr, TypedArray netColorArr) {
        // Cancels any pending photo request so it cannot overwrite the group image; vipMark must
        // be non-null here.
        Picasso.with(avatar.getContext().getApplicationContext()).cancelRequest(avatar);
        avatar.setImageResource(R.drawable.ava_group);
        avatar.setBackgroundResource(R.drawable.group_circle);
        vipMark.setVisibility(View.GONE);
        bindNetIcon(netId, netIco, netIcoArr, netColorArr);
    }

    public static void bindNetIcon(int netId, ImageView netIco, TypedArray netIcoArr, TypedArray netColorArr,
                                   int padding) {
        // Both arrays are required; if either is null the badge is hidden, which is how support
        // users end up with no badge.
        if (netIcoArr != null && netColorArr != null) {
            // netId indexes the icon array directly; an index with no resource falls back to a
            // fixed default icon.
            int mId = netIcoArr.getResourceId(netId, R.drawable.net_ico_vk);

            Drawable mDrawable = netIco.getResources().getDrawable(mId);
            Bitmap bitmap = null;
            if (mDrawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) mDrawable;
                bitmap = bitmapDrawable.getBitmap();
            } else {
                // Drawables that are not bitmaps, such as shape or vector resources, are rendered
                // at their intrinsic size into a new ARGB_8888 bitmap.
                bitmap = Bitmap.createBitmap(mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                mDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                mDrawable.draw(canvas);
            }
            netIco.setImageBitmap(bitmap);
            // A negative padding means automatic: 2 dp for network 0 and 4 dp for the others,
            // converted to pixels.
            if (padding < 0) {
                padding = (int) DisplayUtils.dpToPx(netId == 0 ? 2f : 4f, netIco.getContext());
            }
            netIco.setPadding(padding, padding, padding, padding);

            // The badge background must be a LayerDrawable whose shape_net_bg layer is a
            // GradientDrawable, or the casts throw. A missing colour entry gives 0, which is fully
            // transparent.
            int color = netColorArr.getColor(netId, 0);
            ((GradientDrawable) ((LayerDrawable) netIco.getBackground()).findDrawableByLayerId(R.id.shape_net_bg)).
                    setColor(color);
            netIco.setVisibility(View.VISIBLE);
        } else {
            netIco.setVisibility(View.GONE);
        }
    }

    public static void bindNetIcon(int netId, ImageView netIco, TypedArray netIcoArr, TypedArray netColorArr) {
        // -1 selects the automatic padding.
        bindNetIcon(netId, netIco, netIcoArr, netColorArr, -1);
    }

    /**
     * Concrete subclass of ArrayList<User> that adds no members.
     */
    public static class List extends ArrayList<User> {

    }

    public boolean isSupport() {
        return isSupport(this);
    }

    public static boolean isSupport(User user) {
        // Matches one fixed account: network id 0 with uid "30034". The user's uid must be
        // non-null for this call.
        return user.getNetworkId() == 0 && user.getUid().equals("30034");
    }
}
