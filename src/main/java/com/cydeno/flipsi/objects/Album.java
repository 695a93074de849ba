/*
 * Describes one photo album as an ORMLite row of the album table and as a Parcelable, with its
 * photo list carried only in memory and in parcels. sortAlbums orders lists by newest update
 * first, and equals and hashCode compare only network and album id. The parcel form drops the
 * database id and the foreign link to its result, so a rebuilt album reads _id 0 and albumResult
 * null.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.AlbumDao;
import com.cydeno.flipsi.network.results.AlbumResult;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * Photo album, stored in the "album" table and passed in bundles as a Parcelable. Its photos are
 * not a column: AlbumDao reads and writes them by album_id (= aid).
 */
@DatabaseTable(tableName = "album", daoClass = AlbumDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Album")
public class Album implements Parcelable {

    /**
     * Generated on insert; it is not parceled, so an album rebuilt from a Parcel has 0 here even
     * if the original was saved.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "aid")
    private String aid;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "description")
    private String description;
    @DatabaseField(columnName = "owner")
    private String owner;
    @DatabaseField(columnName = "is_group")
    private boolean isGroup;
    @DatabaseField(columnName = "thumb_url")
    private String thumbUrl;
    @DatabaseField(columnName = "size")
    private int size;
    @DatabaseField(columnName = "create_date")
    private long createDate;
    @DatabaseField(columnName = "update_date")
    private long updateDate;
    @DatabaseField(columnName = "privacy")
    private int privacy;
    @DatabaseField(columnName = "comment_privacy")
    private int commentPrivacy;
    @DatabaseField(columnName = "can_upload")
    private boolean canUpload;
    /**
     * Set by ORMLite when the album is saved through AlbumResult's album collection.
     */
    @DatabaseField(columnName = "album_result_id", foreign = true)
    private AlbumResult albumResult;

    /**
     * Has no DatabaseField, so it is null on rows read by ORMLite until filled; it is parceled
     * behind a presence byte.
     */
    private Collection<Photo> photoList;

    public Album() {
    }

    public int getBaseId() {
        return _id;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * Has no setter, so thumbUrl is filled only by ORMLite or a parcel.
     */
    public String getThumbUrl() {
        return thumbUrl;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
    }

    public int getCommentPrivacy() {
        return commentPrivacy;
    }

    public void setCommentPrivacy(int commentPrivacy) {
        this.commentPrivacy = commentPrivacy;
    }

    public boolean isCanUpload() {
        return canUpload;
    }

    public void setCanUpload(boolean canUpload) {
        this.canUpload = canUpload;
    }

    public Collection<Photo> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(Collection<Photo> photoList) {
        this.photoList = photoList;
    }

    /**
     * Most recently updated first, the order the album list shows and the cache query uses.
     */
    public static void sortAlbums(ArrayList<Album> albums) {
        // Sorts the given list in place; the comparator swaps its arguments to get descending
        // order.
        Collections.sort(albums, new Comparator<Album>() {
            @Override
            public int compare(Album a1, Album a2) {
                // Example: update dates 100, 300, 200 sort to 300, 200, 100; equal dates keep
                // their order because Collections.sort is stable.
                return Long.valueOf(a2.getUpdateDate()).compareTo(a1.getUpdateDate());
            }
        });
    }

    /**
     * Identity is the album id within its network; the database _id is not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Uses getClass rather than instanceof, so subclass instances never equal a plain Album.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Album other = (Album) obj;
        // Two albums with aid "5" on networks 0 and 3 differ; the same aid on one network is equal
        // even if the titles differ.
        if (networkId != other.networkId)
            return false;
        return aid == null ? other.aid == null : aid.equals(other.aid);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal albums hash alike; network 3 with a
        // null aid hashes to 93.
        return 31 * networkId + (aid == null ? 0 : aid.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. _id and albumResult are left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aid);
        dest.writeInt(networkId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(owner);
        // The flag travels as one byte, 1 or 0, which the constructor turns back into a boolean
        // with != 0.
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeString(thumbUrl);
        dest.writeInt(size);
        dest.writeLong(createDate);
        dest.writeLong(updateDate);
        dest.writeInt(privacy);
        dest.writeInt(commentPrivacy);
        dest.writeByte((byte) (canUpload ? 1 : 0));
        // A presence byte comes first, so a null list stays null after unparceling instead of
        // turning into an empty list.
        if (photoList != null) {
            dest.writeByte((byte) 1);
            // Copied into an ArrayList because writeTypedList takes a List while the field is any
            // Collection; each Photo writes itself.
            dest.writeTypedList(new ArrayList<Photo>(photoList));
        } else {
            dest.writeByte((byte) 0);
        }
    }

    /**
     * Reads in writeToParcel's order; _id and albumResult keep their defaults, 0 and null.
     */
    protected Album(Parcel in) {
        aid = in.readString();
        networkId = in.readInt();
        title = in.readString();
        description = in.readString();
        owner = in.readString();
        isGroup = in.readByte() != 0;
        thumbUrl = in.readString();
        size = in.readInt();
        createDate = in.readLong();
        updateDate = in.readLong();
        privacy = in.readInt();
        commentPrivacy = in.readInt();
        canUpload = in.readByte() != 0;
        // Only a marker of 1 is followed by a list; with 0, photoList stays null.
        if (in.readByte() != 0) {
            ArrayList<Photo> photos = new ArrayList<Photo>();
            // Photo.CREATOR rebuilds each photo, and the filled ArrayList becomes the new
            // photoList.
            in.readTypedList(photos, Photo.CREATOR);
            photoList = photos;
        }
    }

    /**
     * Android finds this static CREATOR field to rebuild an Album from a Parcel.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
