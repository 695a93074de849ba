/*
 * Represents one conversation in two forms: an ORMLite row in table "dialog", and a Parcelable
 * that can be passed between Android components. Static helpers draw the conversation's avatar
 * into a RelativeLayout. loadDialogImage picks a layout from the member count, places the circles
 * with getCoord, fetches the pictures through Picasso in load, and sets a ring background built by
 * getOrbitDrawable. writeToParcel and the Parcel constructor must read and write the same fields
 * in the same order. equals and hashCode both use the same four fields: did, accId, isGroupChat
 * and networkId.
 */
package com.cydeno.flipsi.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.database.dao.DialogDao;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.ui.custom.OrbitDrawable;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

@DatabaseTable(daoClass = DialogDao.class, tableName = "dialog")
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Dialog")
public class Dialog implements Parcelable{

    /**
     * ORMLite assigns this key on insert and there is no setter. It is not written to a Parcel, so
     * a copy rebuilt from a Parcel has 0 here.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;

    @DatabaseField(columnName = "account_id")
    private String accId;


    @DatabaseField(columnName = "did")
    private String did;

    @DatabaseField(columnName = "my_id")
    private String myId;

    @DatabaseField(columnName = "unread")
    private int unread;

    @DatabaseField(columnName = "unseen")
    private int unseen;

    @DatabaseField(columnName = "name_chat")
    private String nameChat;

    @DatabaseField(columnName = "is_group_chat")
    private boolean isGroupChat;

    @DatabaseField(columnName = "users_ids")
    private String usersIds;

    @DatabaseField(columnName = "admin_id")
    private String adminId;

    @DatabaseField(columnName = "kicked")
    private int kicked;

    @DatabaseField(columnName = "network_id", index = true)
    private int networkId;

    /**
     * With canBeNull false and a default of "false", rows inserted without this column still read
     * back as false.
     */
    @DatabaseField(columnName = "is_archive", canBeNull = false, defaultValue = "false")
    private boolean isArchive;

    @DatabaseField(columnName = "is_favorite", canBeNull = false, defaultValue = "false")
    private boolean isFavorite;

    @DatabaseField(columnName = "is_silent", canBeNull = false, defaultValue = "false")
    private boolean isSilent;


    /**
     * foreignAutoRefresh makes ORMLite load the referenced DialogResult row whenever a Dialog is
     * read. This field is not parcelled.
     */
    @DatabaseField(columnName = "dialog_result_id", foreign = true, foreignAutoRefresh = true)
    private DialogResult dialogRes;

    /**
     * foreignAutoCreate means saving a Dialog whose Message has no id yet inserts that Message
     * first. foreignAutoRefresh reloads it when the Dialog is read.
     */
    @DatabaseField(columnName = "last_message_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private Message lastMessage;

    /**
     * Not a column, so it is never persisted. It is set only through setMembers or the Parcel
     * constructor, and loadDialogImage needs it to be non-null.
     */
    private Collection<User> members;

    /**
     * Indexed because sortDialogs and queries order dialogs by this timestamp. It is not
     * parcelled.
     */
    @DatabaseField(columnName = "last_message_date", index = true)
    private long lastMessageDate;

    /**
     * Held only in memory: it is neither a database column nor written to a Parcel.
     */
    private Bitmap dialogImage;

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getDialogId() {
        return did;
    }

    public void setDialogId(String id) {

        this.did = id;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public int getUnseen() {
        return unseen;
    }

    public void setUnseen(int unseen) {
        this.unseen = unseen;
    }

    public long getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(long lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Collection<User> getMembers() {
        return members;
    }

    public void setMembers(Collection<User> members) {
        this.members = members;
    }

    public String getNameChat() {
        return nameChat;
    }

    public void setNameChat(String nameChat) {
        this.nameChat = nameChat;
    }

    /**
     * Returns the is_group_chat flag.
     */
    public boolean isChat() {
        return isGroupChat;
    }

    public void setChat(boolean isChat) {
        this.isGroupChat = isChat;
    }


    public Bitmap getDialogImage() {
        return dialogImage;
    }

    public void setDialogImage(Bitmap dialogImage) {
        this.dialogImage = dialogImage;
    }

    public int getBaseId() {
        return _id;
    }


    public String getUsersIds() {
        return usersIds;
    }

    public void setUsersIds(String usersIds) {

        this.usersIds = usersIds;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String id) {

        this.adminId = id;
    }

    /**
     * Returns the raw int from the kicked column, not a boolean.
     */
    public int isKicked() {
        return kicked;
    }

    public void setKicked(int kicked) {

        this.kicked = kicked;
    }


    public Dialog() {
    }


    /**
     * Precondition: dialog.getMembers() must be non-null, because its size is read at once. A
     * positive res gives the side length in pixels. Otherwise the view's layout width is used, so
     * that width must be a concrete pixel value. The child views imageView1-4 and textView1 must
     * exist in the layout, and they are resized through RelativeLayout params.
     */
    public static void loadDialogImage(final RelativeLayout view, final Dialog dialog, int res) {


        // Shared-element transitions exist only from API 21. The name "photo_" plus the dialog id
        // ties this view to its counterpart on another screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setTransitionName("photo_" + dialog.getDialogId());

        final ImageView ava1 = (ImageView) view.findViewById(R.id.imageView1);

        // Example: res 0 and a layout width of 200 give parentSize 200 and padding 8.
        int parentSize = res > 0 ? res : view.getLayoutParams().width;
        final int padding = (int) (parentSize * 0.04f);
        // With no members only the placeholder is shown, and the other child views are left as
        // they were.
        if (dialog.getMembers().size() == 0) {
            ava1.setImageResource(R.drawable.ava_round);
            ava1.setPadding(padding, padding, padding, padding);
        } else {
            final ImageView ava2 = (ImageView) view.findViewById(R.id.imageView2);
            final ImageView ava3 = (ImageView) view.findViewById(R.id.imageView3);
            final ImageView ava4 = (ImageView) view.findViewById(R.id.imageView4);
            final TextView counter = (TextView) view.findViewById(R.id.textView1);
            // Everything optional is hidden first, so that views shown by an earlier call on the
            // same layout stay hidden unless the chosen case turns them on again.
            ava2.setVisibility(View.GONE);
            ava3.setVisibility(View.GONE);
            ava4.setVisibility(View.GONE);
            counter.setVisibility(View.GONE);

            // Copied into a list for index access; the order is the collection's iteration order.
            ArrayList<User> users = new ArrayList<User>(dialog.getMembers());

            // The multi-circle layout needs a group chat with at least two members. A one-member
            // group and every non-group dialog fall to the single-avatar branch.
            if (dialog.isChat() && users.size() > 1) {

                ava1.setPadding(0, 0, 0, 0);
                // Despite its name, this ends up holding the third value from getCoord, the orbit
                // radius, which becomes the ring's radius.
                int orbitAngle = 0;
                switch (users.size()) {
                    case 2: {


                        // Two circles of 46% each, with offset 45. Example with parentSize 200:
                        // targetSize 92, radius 54. Angle 45 gives margins (92, 92) and angle 225
                        // gives (15, 15), a diagonal pair.
                        int targetSize = (int) (parentSize * 0.46f);


                        // first
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ava1.getLayoutParams();
                        params.width = targetSize;
                        params.height = targetSize;
                        int[] coord = getCoord(parentSize, targetSize, 0, users.size(), 45);
                        params.leftMargin = coord[0];
                        params.topMargin = coord[1];
                        load(users.get(0).getPhotoUrl(), ava1, targetSize);

                        //2
                        ava2.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ava2.getLayoutParams();
                        params2.width = targetSize;
                        params2.height = targetSize;
                        int[] coord2 = getCoord(parentSize, targetSize, 1, users.size(), 45);
                        params2.leftMargin = coord2[0];
                        params2.topMargin = coord2[1];
                        load(users.get(1).getPhotoUrl(), ava2, targetSize);
                        orbitAngle = coord2[2];
                    }
                    break;
                    case 3: {


                        // Three circles of 42%, starting at angle 0. With parentSize 200:
                        // targetSize 84, radius 58. The margins are (116, 58), (29, 108) and (29,
                        // 7).
                        int targetSize = (int) (parentSize * 0.42f);


                        // first
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ava1.getLayoutParams();
                        params.width = targetSize;
                        params.height = targetSize;
                        int[] coord = getCoord(parentSize, targetSize, 0, users.size(), 0);
                        params.leftMargin = coord[0];
                        params.topMargin = coord[1];
                        load(users.get(0).getPhotoUrl(), ava1, targetSize);

                        //2
                        ava2.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ava2.getLayoutParams();
                        params2.width = targetSize;
                        params2.height = targetSize;
                        int[] coord2 = getCoord(parentSize, targetSize, 1, users.size(), 0);
                        params2.leftMargin = coord2[0];
                        params2.topMargin = coord2[1];
                        load(users.get(1).getPhotoUrl(), ava2, targetSize);
                        //3
                        ava3.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) ava3.getLayoutParams();
                        params3.width = targetSize;
                        params3.height = targetSize;
                        int[] coord3 = getCoord(parentSize, targetSize, 2, users.size(), 0);
                        params3.leftMargin = coord3[0];
                        params3.topMargin = coord3[1];

                        load(users.get(2).getPhotoUrl(), ava3, targetSize);
                        orbitAngle = coord3[2];
                    }
                    break;
                    case 4: {
                        // Four circles of 38% at 0, 90, 180 and 270 degrees. With parentSize 200:
                        // targetSize 76, radius 62. The margins are (124, 62), (62, 124), (0, 62)
                        // and (62, 0).
                        int targetSize = (int) (parentSize * 0.38f);
                        // first
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ava1.getLayoutParams();
                        params.width = targetSize;
                        params.height = targetSize;
                        int[] coord = getCoord(parentSize, targetSize, 0, users.size(), 0);
                        params.leftMargin = coord[0];
                        params.topMargin = coord[1];

                        load(users.get(0).getPhotoUrl(), ava1, targetSize);

                        //2
                        ava2.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ava2.getLayoutParams();
                        params2.width = targetSize;
                        params2.height = targetSize;
                        int[] coord2 = getCoord(parentSize, targetSize, 1, users.size(), 0);
                        params2.leftMargin = coord2[0];
                        params2.topMargin = coord2[1];
                        load(users.get(1).getPhotoUrl(), ava2, targetSize);
                        //3
                        ava3.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) ava3.getLayoutParams();
                        params3.width = targetSize;
                        params3.height = targetSize;
                        int[] coord3 = getCoord(parentSize, targetSize, 2, users.size(), 0);
                        params3.leftMargin = coord3[0];
                        params3.topMargin = coord3[1];

                        load(users.get(2).getPhotoUrl(), ava3, targetSize);
                        //4
                        ava4.setVisibility(View.VISIBLE);
                        // The fourth view first gets the placeholder drawable; the Picasso load
                        // below then replaces it.
                        ava4.setImageResource(R.drawable.ava_round);
                        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) ava4.getLayoutParams();
                        params4.width = targetSize;
                        params4.height = targetSize;
                        int[] coord4 = getCoord(parentSize, targetSize, 3, users.size(), 0);
                        params4.leftMargin = coord4[0];
                        params4.topMargin = coord4[1];

                        load(users.get(3).getPhotoUrl(), ava4, targetSize);
                        orbitAngle = coord4[2];
                    }
                    break;
                    default: {


                        // Five or more members: the circles use the four-member size, but the
                        // positions are computed for length 4 with offset 90. Only three photos
                        // are shown. The fourth slot is a plain circle carrying the count of the
                        // remaining members.
                        int targetSize = (int) (parentSize * 0.38f);
                        // first
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ava1.getLayoutParams();
                        params.width = targetSize;
                        params.height = targetSize;
                        int[] coord = getCoord(parentSize, targetSize, 0, 4, 90);
                        params.leftMargin = coord[0];
                        params.topMargin = coord[1];

                        load(users.get(0).getPhotoUrl(), ava1, targetSize);

                        //2
                        ava2.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) ava2.getLayoutParams();
                        params2.width = targetSize;
                        params2.height = targetSize;
                        int[] coord2 = getCoord(parentSize, targetSize, 1, 4, 90);
                        params2.leftMargin = coord2[0];
                        params2.topMargin = coord2[1];
                        load(users.get(1).getPhotoUrl(), ava2, targetSize);
                        //3
                        ava3.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) ava3.getLayoutParams();
                        params3.width = targetSize;
                        params3.height = targetSize;
                        int[] coord3 = getCoord(parentSize, targetSize, 2, 4, 90);
                        params3.leftMargin = coord3[0];
                        params3.topMargin = coord3[1];

                        load(users.get(2).getPhotoUrl(), ava3, targetSize);

                        ava4.setVisibility(View.VISIBLE);
                        ava4.setImageResource(R.drawable.online_circle);
                        RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) ava4.getLayoutParams();
                        params4.width = targetSize;
                        params4.height = targetSize;
                        int[] coord4 = getCoord(parentSize, targetSize, 3, 4, 90);
                        params4.leftMargin = coord4[0];
                        params4.topMargin = coord4[1];
                        // count of the remaining members, drawn over the fourth circle
                        counter.setVisibility(View.VISIBLE);
                        // Example: 7 members give "+4", the members beyond the three shown photos.
                        counter.setText("+" + (users.size() - 3));
                        // The counter takes the fourth circle's size and margins so it sits
                        // exactly on top of it.
                        RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) counter.getLayoutParams();
                        params5.width = targetSize;
                        params5.height = targetSize;
                        params5.leftMargin = coord4[0];
                        params5.topMargin = coord4[1];


                        orbitAngle = coord4[2];


                    }
                    break;

                }


                // The ring is drawn as the container's background.
                final Drawable orbit = getOrbitDrawable(orbitAngle, view.getContext());
                // View.setBackground exists only from API 16, so older devices use the deprecated
                // setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    view.setBackgroundDrawable(orbit);
                else
                    view.setBackground(orbit);

            } else {

                // Group layouts change ava1's size and margins on the view itself. Here they are
                // reset to fill the parent, so a reused layout does not keep a small, offset
                // circle.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ava1.getLayoutParams();
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                params.leftMargin = 0;
                params.topMargin = 0;
                ava1.setPadding(padding, padding, padding, padding);
                // Picks the member to show from the list using the dialog's myId. A null result,
                // or a null or empty photo URL, leaves the round placeholder.
                User user = User.getFromUser(users, dialog.getMyId());
                if (user != null && user.getPhotoUrl() != null && !user.getPhotoUrl().isEmpty()) {

                    final String url = user.getPhotoUrl();
                    // Uses the application context and a square of the full parent size. The
                    // transformation gets half the size as radius plus the padding. The padding
                    // stays while the placeholder shows, onSuccess removes it, and onError
                    // restores it.
                    Picasso.with(view.getContext().getApplicationContext())
                            .load(url)
                            .resize(parentSize, parentSize)
                            .transform(new AvatarTransformation((int) (parentSize * 0.5f), padding))
                            .centerCrop()
                            .placeholder(R.drawable.ava_round)
                            .into(ava1, new Callback() {
                                @Override
                                public void onSuccess() {
                                    ava1.setPadding(0, 0, 0, 0);
                                }

                                @Override
                                public void onError() {

                                    ava1.setPadding(padding, padding, padding, padding);
                                }
                            });
                } else {
                    ava1.setImageResource(R.drawable.ava_round);

                }
            }
        }
    }

    /**
     * Builds the ring around the group circles: the radius comes from getCoord, the stroke is
     * 1.5dp and the colour is color_main1. The setters declare NoSuchFieldException and
     * IllegalAccessException. Any such failure is only printed, and the drawable is still returned
     * with whatever settings were applied before it.
     */
    private static Drawable getOrbitDrawable(int angle, Context context) {

        OrbitDrawable drawable = new OrbitDrawable();
        try {
            drawable.setOrbitRadius(angle);
            drawable.setStrokeWidth( (int) DisplayUtils.dpToPx(1.5f, context));
            drawable.setColor(context.getResources().getColor(R.color.color_main1));

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    // Returns the left and top margins of item i of length placed on the orbit, and the orbit radius
    private static int[] getCoord(int parentsize, int itemSize, int i, int length, int offset) {
        // h moves the origin from the top-left corner to the centre of the free space. Using the
        // same value as the radius ar makes each circle touch the parent's edge at its extreme
        // angle.
        float h = (parentsize - itemSize) * 0.5f;
        float ar = (parentsize - itemSize) * 0.5f;
        // Items are spaced 360/length degrees apart, plus offset. Angle 0 points right, and
        // because the top margin grows downward, angles advance clockwise on screen.
        float a = (360.0f / length) * i + offset;
        return new int[]{
                (int) ((ar * (float) Math.cos(a * Math.PI / 180) + h)),
                (int) (ar * (float) Math.sin(a * Math.PI / 180) + h),
                (int) (h)
        };
    }

    /**
     * Loads one group member's photo as a circle of targetSize, with radius half the size and no
     * inset. The round placeholder shows until the image arrives.
     */
    private static void load(String url, ImageView ava1, int targetSize) {
        Picasso.with(ava1.getContext())
                .load(url)
                .resize(targetSize, targetSize)
                .transform(new AvatarTransformation((int) (targetSize * 0.5f), 0))
                .centerCrop()
                .placeholder(R.drawable.ava_round)
                .into(ava1);
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.networkId);
        dest.writeString(this.did);
        dest.writeString(this.accId);
        dest.writeString(this.myId);
        // A presence byte comes before the list, so the reader can tell a null collection from an
        // empty one. The copy to ArrayList is needed because writeTypedList takes a List.
        if(members != null){
            dest.writeByte((byte)1);
            dest.writeTypedList(new ArrayList<>(this.members));
        } else {
            dest.writeByte((byte)0);
        }

        dest.writeString(this.nameChat);
        dest.writeByte(this.isGroupChat ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unread);
        dest.writeInt(this.unseen);
        // lastMessage may be null; writeParcelable records that, and readParcelable returns null
        // for it.
        dest.writeParcelable(this.lastMessage, flags);
        dest.writeString(this.usersIds);
        dest.writeString(this.adminId);
        dest.writeInt(this.kicked);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; any mismatch shifts
     * every later value.
     */
    public Dialog(Parcel in) {
        this.networkId = in.readInt();
        this.did = in.readString();
        this.accId = in.readString();
        this.myId = in.readString();
        if(in.readByte()== 1){

            this.members = new ArrayList<>();
            // The raw cast is needed because members is declared as a Collection, while
            // readTypedList fills a List.
            in.readTypedList((ArrayList)members, User.CREATOR);

        } else {
            members = null;
        }
        this.nameChat = in.readString();
        this.isGroupChat = in.readByte() != 0;
        this.unread = in.readInt();
        this.unseen = in.readInt();
        // Message's class loader is passed so the Message creator can be resolved when
        // unparcelling.
        this.lastMessage = in.readParcelable(Message.class.getClassLoader());
        this.usersIds = in.readString();
        this.adminId = in.readString();
        this.kicked = in.readInt();
    }

    /**
     * The Parcelable factory Android uses to rebuild dialogs and dialog arrays from a Parcel.
     */
    public static final Creator<Dialog> CREATOR = new Creator<Dialog>() {
        public Dialog createFromParcel(Parcel source) {
            return new Dialog(source);
        }

        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    /**
     * Sorts the list in place, newest first, by comparing rhs to lhs. Example: dates 1000 and 2000
     * end up ordered 2000, 1000. Collections.sort is stable, so dialogs with equal dates keep
     * their relative order.
     */
    public static void sortDialogs(ArrayList<Dialog> dialogs) {

        Collections.sort(dialogs, new Comparator<Dialog>() {
            @Override
            public int compare(Dialog lhs, Dialog rhs) {
                Long lhsMillis = lhs.getLastMessageDate();
                Long rhsMillis = rhs.getLastMessageDate();
                return rhsMillis.compareTo(lhsMillis);

            }
        });
    }

    /**
     * Builds a minimal Dialog from a message: only the id, myId, network id and group flag are
     * set. msg must be non-null. Members stay null, so setMembers must be called before
     * loadDialogImage.
     */
    public static Dialog getDialogFromLastMessage(Message msg, Collection<User> users, String myId) {
        LogUtils.log("Dialog getDialogFromLastMessage "+msg.getDialogId()+" "+myId+" "+msg.getNetworkId());
        Dialog dialog = new Dialog();
        dialog.setDialogId(msg.getDialogId());
        dialog.setMyId(myId);
        dialog.setNetworkId(msg.getNetworkId());
        dialog.setChat(msg.isGroupChat());

        return dialog;
    }

    /**
     * Joins the first names with ", " and adds no trailing separator, so three members give two
     * separators. A null or empty list gives an empty string.
     */
    public static String generateNameChat(ArrayList<User> members){
        StringBuilder nameChat = new StringBuilder();
        if(members != null){
            for (int i = 0; i < members.size(); i++) {
                nameChat.append(members.get(i).getFirstName());
                if(members.size() != (i + 1)){
                    nameChat.append(", ");
                }

            }
        }
        return nameChat.toString();
    }
    /**
     * Combines the same fields as equals, so equal dialogs hash alike. 1231 and 1237 are the
     * values Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((did == null) ? 0 : did.hashCode());
        result = prime * result + ((accId == null) ? 0 : accId.hashCode());
        result = prime * result + (isGroupChat ? 1231: 1237);
        result = prime * result + networkId;
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Dialog other = (Dialog) obj;
        if (did == null) {
            if (other.did != null)
                return false;
        } else if (!did.equals(other.did))
            return false;
        if (accId == null) {
            if (other.accId != null)
                return false;
        } else if (!accId.equals(other.accId))
            return false;
        if (isGroupChat != other.isGroupChat)
            return false;
        if (networkId != other.networkId)
            return false;
        return true;
    }
    @Override
    public String toString() {

        // Only the last message's body is shown, or null when there is no last message.
        String lastMsg = lastMessage != null ? lastMessage.getBody() : null;
        StringBuilder logUsers = new StringBuilder();
        // Every member name is followed by ", ", including the last one.
        if(members != null){
            for (User user : members) {
                logUsers.append(user.getName());
                logUsers.append(", ");
            }
        }

        return "Dialog{" +
                "did='" + did + '\'' +
                ", networkId=" + networkId +
                ", accId=" + accId +
                ", myId='" + myId + '\'' +
                ", nameChat='" + nameChat + '\'' +
                ", isGroupChat=" + isGroupChat +
                "', lastMessage=" + lastMsg +
                "', members=" + logUsers.toString() +
                "', unread=" + unread +
                '}';
    }
    public void setAccId(String id){
        this.accId = id;
    }
    public String getAccId() {
        return this.accId;
    }
    public boolean isArchive() {
        return isArchive;
    }
    public void setArchive(boolean isArchive) {
        this.isArchive = isArchive;
    }
    public boolean isFavorite() {
        return isFavorite;
    }
    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
    public boolean isSilent() {
        return isSilent;
    }
    public void setSilent(boolean isSilent) {
        this.isSilent = isSilent;
    }
}
