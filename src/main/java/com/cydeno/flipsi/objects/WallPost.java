/*
 * Maps one wall post row to the wallPost table through ORMLite, loads its attachments eagerly as a
 * foreign collection, and carries the whole post, attachments and repost chain included, as a
 * Parcelable. The repost chain exists twice: as the repostHistoryIds string column and as the
 * repostHistory list. Nothing in this class keeps the two in step, and setting one leaves the
 * other unchanged. writeToParcel and the Parcel constructor share one fixed field sequence ending
 * in two optional lists, each preceded by a presence byte, and CREATOR drives the constructor when
 * Android unparcels a post.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.WallPostDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Wall post (also the body of a news item), stored in the "wallPost" table and passed in bundles
 * and attachments as a Parcelable. The repost chain is kept in repost_history as a comma-separated
 * list of base ids, which WallPostDao turns into and back from the list of posts.
 */
@DatabaseTable(tableName = "wallPost", daoClass = WallPostDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$WallPost")
public class WallPost implements Parcelable {

    /**
     * Generated by the database on insert. Because it is parcelled, a copy reports the same
     * getBaseId as the row it came from; on a post never saved it is 0.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "wpid")
    private String wpid;
    @DatabaseField(columnName = "account_id")
    private String accountId;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "is_group")
    private boolean isGroup;
    @DatabaseField(columnName = "system")
    private int system;
    @DatabaseField(columnName = "author")
    private String author;
    @DatabaseField(columnName = "signer")
    private String signer;
    @DatabaseField(columnName = "owner")
    private String owner;
    @DatabaseField(columnName = "date")
    private long date;
    @DatabaseField(columnName = "body")
    private String body;
    @DatabaseField(columnName = "pinned")
    private boolean pinned;
    @DatabaseField(columnName = "comments")
    private int comments;
    /**
     * Stays null on any copy rebuilt from a Parcel, even when that parcel carried repostHistory,
     * so code needing the ids on such a copy must rebuild them from the list.
     */
    @DatabaseField(columnName = "repost_history")
    private String repostHistoryIds;
    @DatabaseField(columnName = "can_edit")
    private boolean canEdit;
    @DatabaseField(columnName = "can_delete")
    private boolean canDelete;
    @DatabaseField(columnName = "can_comment")
    private boolean canComment;
    @DatabaseField(columnName = "can_repost")
    private boolean canRepost;
    @DatabaseField(columnName = "can_pin")
    private boolean canPin;
    @DatabaseField(columnName = "can_like")
    private boolean canLike;
    @DatabaseField(columnName = "liked")
    private boolean liked;
    @DatabaseField(columnName = "likes")
    private int likes;
    @DatabaseField(columnName = "reposted")
    private boolean reposted;
    @DatabaseField(columnName = "reposts")
    private int reposts;

    /**
     * With eager = true, ORMLite loads the attachments together with the post. maxEagerLevel = 99
     * lets eager collections nested inside those attachments load too, up to that depth, instead
     * of stopping at the default single level.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 99)
    private Collection<Attachment> attachs;

    /**
     * Not a column: filled from repostHistoryIds by WallPostDao.
     */
    private Collection<WallPost> repostHistory;

    public WallPost() {
    }

    public int getBaseId() {
        return _id;
    }

    public String getWpid() {
        return wpid;
    }

    public void setWpid(String wpid) {
        this.wpid = wpid;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public int getSystem() {
        return system;
    }

    public void setSystem(int system) {
        this.system = system;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSigner() {
        return signer;
    }

    public void setSigner(String signer) {
        this.signer = signer;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public String getRepostHistoryIds() {
        return repostHistoryIds;
    }

    public void setRepostHistoryIds(String repostHistoryIds) {
        this.repostHistoryIds = repostHistoryIds;
    }

    public Collection<WallPost> getRepostHistory() {
        return repostHistory;
    }

    /**
     * Setting the list does not update repostHistoryIds; both must be set for the database column
     * and the in-memory chain to agree.
     */
    public void setRepostHistory(Collection<WallPost> repostHistory) {
        this.repostHistory = repostHistory;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isCanDelete() {
        return canDelete;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    public boolean isCanRepost() {
        return canRepost;
    }

    public void setCanRepost(boolean canRepost) {
        this.canRepost = canRepost;
    }

    public boolean isCanPin() {
        return canPin;
    }

    public void setCanPin(boolean canPin) {
        this.canPin = canPin;
    }

    public boolean isCanLike() {
        return canLike;
    }

    public void setCanLike(boolean canLike) {
        this.canLike = canLike;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public boolean isReposted() {
        return reposted;
    }

    public void setReposted(boolean reposted) {
        this.reposted = reposted;
    }

    public int getReposts() {
        return reposts;
    }

    public void setReposts(int reposts) {
        this.reposts = reposts;
    }

    public Collection<Attachment> getAttachs() {
        // Returns a fresh ArrayList, so adding or removing items in the result never changes the
        // post's own collection, though the Attachment objects themselves are shared. A null
        // collection gives null, not an empty list.
        return (attachs != null) ? new ArrayList<Attachment>(attachs) : null;
    }

    public void setAttachs(Collection<Attachment> attachs) {
        // Stores the collection as given, without a copy, so later changes the caller makes to it
        // show up in the post.
        this.attachs = attachs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. The base id is parcelled so a
     * copy still finds its row; repostHistoryIds is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(wpid);
        dest.writeString(accountId);
        dest.writeInt(networkId);
        // Each boolean is one byte, 1 or 0, read back as true for any nonzero byte. Ten such bytes
        // are interleaved with ints and strings below, so each must stay at its position.
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeInt(system);
        dest.writeString(author);
        dest.writeString(signer);
        dest.writeString(owner);
        dest.writeLong(date);
        dest.writeString(body);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeInt(comments);
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canDelete ? 1 : 0));
        dest.writeByte((byte) (canComment ? 1 : 0));
        dest.writeByte((byte) (canRepost ? 1 : 0));
        dest.writeByte((byte) (canPin ? 1 : 0));
        dest.writeByte((byte) (canLike ? 1 : 0));
        dest.writeByte((byte) (liked ? 1 : 0));
        dest.writeInt(likes);
        dest.writeByte((byte) (reposted ? 1 : 0));
        dest.writeInt(reposts);
        // A presence byte precedes the list so that null and empty stay distinct. Null writes only
        // 0 and the reader leaves the field null; an empty collection writes 1 and an empty list,
        // which the reader turns into an empty ArrayList.
        if (attachs != null) {
            dest.writeByte((byte) 1);
            // Copied into an ArrayList because writeTypedList takes a List and the field is only a
            // Collection. Each Attachment then writes itself through its own writeToParcel.
            dest.writeTypedList(new ArrayList<Attachment>(attachs));
        } else {
            dest.writeByte((byte) 0);
        }
        if (repostHistory != null) {
            dest.writeByte((byte) 1);
            // Each earlier post in the chain is written by this same method, so every entry in
            // turn emits its own attachments and, if present, its own chain.
            dest.writeTypedList(new ArrayList<WallPost>(repostHistory));
        } else {
            dest.writeByte((byte) 0);
        }
    }

    protected WallPost(Parcel in) {
        _id = in.readInt();
        wpid = in.readString();
        accountId = in.readString();
        networkId = in.readInt();
        isGroup = in.readByte() != 0;
        system = in.readInt();
        author = in.readString();
        signer = in.readString();
        owner = in.readString();
        date = in.readLong();
        body = in.readString();
        pinned = in.readByte() != 0;
        comments = in.readInt();
        canEdit = in.readByte() != 0;
        canDelete = in.readByte() != 0;
        canComment = in.readByte() != 0;
        canRepost = in.readByte() != 0;
        canPin = in.readByte() != 0;
        canLike = in.readByte() != 0;
        liked = in.readByte() != 0;
        likes = in.readInt();
        reposted = in.readByte() != 0;
        reposts = in.readInt();
        // Mirrors the presence byte written for attachments. With 0 the field stays null, so
        // getAttachs on the copy returns null.
        if (in.readByte() != 0) {
            ArrayList<Attachment> list = new ArrayList<Attachment>();
            // Attachment.CREATOR rebuilds each item, so this works only if it reads exactly what
            // Attachment's writeToParcel emits.
            in.readTypedList(list, Attachment.CREATOR);
            attachs = list;
        }
        if (in.readByte() != 0) {
            ArrayList<WallPost> list = new ArrayList<WallPost>();
            // WallPost.CREATOR is used recursively here, so each nested post reads its own fields,
            // presence bytes and lists before the next one starts.
            in.readTypedList(list, WallPost.CREATOR);
            repostHistory = list;
        }
    }

    /**
     * Android calls createFromParcel to rebuild a post from the stream written by writeToParcel,
     * and newArray to make typed arrays of posts.
     */
    public static final Parcelable.Creator<WallPost> CREATOR = new Parcelable.Creator<WallPost>() {
        public WallPost createFromParcel(Parcel in) {
            return new WallPost(in);
        }

        public WallPost[] newArray(int size) {
            return new WallPost[size];
        }
    };
}
