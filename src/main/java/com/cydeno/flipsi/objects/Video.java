/*
 * Maps one video row to the video table through ORMLite and carries it between Android components
 * as a Parcelable. A static helper also hands the video's player address to the system for
 * viewing. The parcel stream holds eighteen entries in a fixed sequence: strings, ints, two longs
 * and two booleans packed as bytes. The Parcel constructor reads them back in the same sequence
 * when CREATOR asks for a copy, and only the database row id is left out.
 */
package com.cydeno.flipsi.objects;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.VideoDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * Video attachment, stored in the "video" table and parcelled inside attachments.
 */
@DatabaseTable(tableName = "video", daoClass = VideoDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Video")
public class Video implements Parcelable {

    /**
     * Generated by the database on insert; it stays 0 for new objects and for copies rebuilt from
     * a Parcel.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "vid")
    private String vid;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "owner")
    private String owner;
    /**
     * Has a getter but no setter, so it is filled only by ORMLite from the owner_group column or
     * by the Parcel constructor.
     */
    @DatabaseField(columnName = "owner_group")
    private String ownerGroup;
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "description")
    private String description;
    /**
     * Length in seconds.
     */
    @DatabaseField(columnName = "duration")
    private long duration;
    @DatabaseField(columnName = "image_s")
    private String image_s;
    @DatabaseField(columnName = "image_m")
    private String image_m;
    @DatabaseField(columnName = "image_l")
    private String image_l;
    /**
     * Kept as a long exactly as given to setDate; no unit is fixed here.
     */
    @DatabaseField(columnName = "date")
    private long date;
    @DatabaseField(columnName = "views")
    private int views;
    @DatabaseField(columnName = "comments")
    private int comments;
    @DatabaseField(columnName = "likes")
    private int likes;
    /**
     * The liked flag is stored as given and is never derived from likes, so updating one leaves
     * the other unchanged.
     */
    @DatabaseField(columnName = "liked")
    private boolean liked;
    @DatabaseField(columnName = "can_comment")
    private boolean canComment;
    @DatabaseField(columnName = "access_key")
    private String access_key;
    /**
     * Web address of the network's player page for this video.
     */
    @DatabaseField(columnName = "player")
    private String player;

    public Video() {
    }

    public int getBaseId() {
        return _id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerGroup() {
        return ownerGroup;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getImage_s() {
        return image_s;
    }

    public void setImage_s(String image_s) {
        this.image_s = image_s;
    }

    public String getImage_m() {
        return image_m;
    }

    public void setImage_m(String image_m) {
        this.image_m = image_m;
    }

    public String getImage_l() {
        return image_l;
    }

    public void setImage_l(String image_l) {
        this.image_l = image_l;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    public String getAccess_key() {
        return access_key;
    }

    public void setAccess_key(String access_key) {
        this.access_key = access_key;
    }

    public String getPlayer() {
        return player;
    }

    public void setPlayer(String player) {
        this.player = player;
    }

    /**
     * Opens the video's player page with whatever app views web addresses.
     */
    public static void openVideo(Video video, Activity activity) {
        // Uri.parse does not check the string, so getPlayer must hold a full address. If no app
        // can handle ACTION_VIEW for it, startActivity throws ActivityNotFoundException, which is
        // not caught here and reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getPlayer()));
        activity.startActivity(intent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. _id is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vid);
        dest.writeInt(networkId);
        dest.writeString(owner);
        dest.writeString(ownerGroup);
        dest.writeString(title);
        dest.writeString(description);
        // duration and date go out as longs and must be read back with readLong at the same
        // positions, or every field after them is misaligned.
        dest.writeLong(duration);
        dest.writeString(image_s);
        dest.writeString(image_m);
        dest.writeString(image_l);
        dest.writeLong(date);
        dest.writeInt(views);
        dest.writeInt(comments);
        dest.writeInt(likes);
        // Booleans are packed as single bytes, 1 for true and 0 for false. The reader treats any
        // nonzero byte as true, so both sides agree on every value written here.
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeByte((byte) (canComment ? 1 : 0));
        dest.writeString(access_key);
        dest.writeString(player);
    }

    protected Video(Parcel in) {
        vid = in.readString();
        networkId = in.readInt();
        owner = in.readString();
        ownerGroup = in.readString();
        title = in.readString();
        description = in.readString();
        duration = in.readLong();
        image_s = in.readString();
        image_m = in.readString();
        image_l = in.readString();
        date = in.readLong();
        views = in.readInt();
        comments = in.readInt();
        likes = in.readInt();
        liked = in.readByte() != 0;
        canComment = in.readByte() != 0;
        access_key = in.readString();
        player = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild a Video from the stream written by writeToParcel,
     * and newArray when it needs a typed array of them.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
