/*
 * Maps one reply row to the wallReply table through ORMLite, with its attachments loaded eagerly
 * as a foreign collection, and passes the reply between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor walk sixteen fields in the same fixed sequence:
 * strings, one int, one long and four booleans as bytes. CREATOR drives the constructor when
 * Android unparcels a reply. A parcelled copy keeps the text, reply targets and counters, but
 * comes back with a base id of 0 and a null attachment collection.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.WallReplyDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reply (comment) on a wall post, carried as an attachment; stored in the "wallReply" table and
 * parcelled inside attachments.
 */
@DatabaseTable(tableName = "wallReply", daoClass = WallReplyDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$WallReply")
public class WallReply implements Parcelable {

    /**
     * Generated by the database on insert and 0 before that; getBaseId reports it as is.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "wrid")
    private String wrid;
    @DatabaseField(columnName = "account_id")
    private String accountId;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "is_group")
    private boolean isGroup;
    @DatabaseField(columnName = "owner")
    private String owner;
    @DatabaseField(columnName = "author")
    private String author;
    /**
     * Id of the wall post replied to.
     */
    @DatabaseField(columnName = "post")
    private String post;
    @DatabaseField(columnName = "date")
    private long date;
    @DatabaseField(columnName = "body")
    private String body;
    /**
     * replyTo, replyToComment and replyToGroup are separate string columns, parcelled one after
     * another. Any of them may be null, which writeString and readString carry through unchanged.
     */
    @DatabaseField(columnName = "reply_to")
    private String replyTo;
    @DatabaseField(columnName = "reply_to_comment")
    private String replyToComment;
    @DatabaseField(columnName = "reply_to_group")
    private String replyToGroup;
    @DatabaseField(columnName = "can_edit")
    private boolean canEdit;
    @DatabaseField(columnName = "can_like")
    private boolean canLike;
    @DatabaseField(columnName = "likes")
    private int likes;
    @DatabaseField(columnName = "liked")
    private boolean liked;

    /**
     * Loaded by ORMLite together with the reply. maxEagerLevel = 99 lets eager collections inside
     * those attachments load as well, up to that depth.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 99)
    private Collection<Attachment> attachs;

    public WallReply() {
    }

    public int getBaseId() {
        return _id;
    }

    public String getWrid() {
        return wrid;
    }

    public void setWrid(String wrid) {
        this.wrid = wrid;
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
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

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getReplyToComment() {
        return replyToComment;
    }

    public void setReplyToComment(String replyToComment) {
        this.replyToComment = replyToComment;
    }

    public String getReplyToGroup() {
        return replyToGroup;
    }

    public void setReplyToGroup(String replyToGroup) {
        this.replyToGroup = replyToGroup;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isCanLike() {
        return canLike;
    }

    public void setCanLike(boolean canLike) {
        this.canLike = canLike;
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

    public Collection<Attachment> getAttachs() {
        // Gives a new ArrayList holding the same Attachment objects, so list changes by the caller
        // do not reach the reply. Returns null when no collection is set, which is always the case
        // on a copy rebuilt from a Parcel.
        return (attachs != null) ? new ArrayList<Attachment>(attachs) : null;
    }

    public void setAttachs(Collection<Attachment> attachs) {
        // Keeps the given collection itself rather than a copy.
        this.attachs = attachs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. _id and the attachments are
     * left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wrid);
        dest.writeString(accountId);
        dest.writeInt(networkId);
        // Booleans go out as one byte each, 1 or 0, and come back true for any nonzero byte.
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeString(owner);
        dest.writeString(author);
        dest.writeString(post);
        // date is the only long in the stream and must be read with readLong at the same position,
        // or every field after it is misread.
        dest.writeLong(date);
        dest.writeString(body);
        dest.writeString(replyTo);
        dest.writeString(replyToComment);
        dest.writeString(replyToGroup);
        dest.writeByte((byte) (canEdit ? 1 : 0));
        dest.writeByte((byte) (canLike ? 1 : 0));
        dest.writeInt(likes);
        // The stream ends here and the constructor's last read is liked, so anything new must be
        // appended at the end of both methods.
        dest.writeByte((byte) (liked ? 1 : 0));
    }

    protected WallReply(Parcel in) {
        wrid = in.readString();
        accountId = in.readString();
        networkId = in.readInt();
        isGroup = in.readByte() != 0;
        owner = in.readString();
        author = in.readString();
        post = in.readString();
        date = in.readLong();
        body = in.readString();
        replyTo = in.readString();
        replyToComment = in.readString();
        replyToGroup = in.readString();
        canEdit = in.readByte() != 0;
        canLike = in.readByte() != 0;
        likes = in.readInt();
        liked = in.readByte() != 0;
    }

    /**
     * Android calls createFromParcel to rebuild a reply from the stream written by writeToParcel,
     * and newArray to make typed arrays of replies.
     */
    public static final Parcelable.Creator<WallReply> CREATOR = new Parcelable.Creator<WallReply>() {
        public WallReply createFromParcel(Parcel in) {
            return new WallReply(in);
        }

        public WallReply[] newArray(int size) {
            return new WallReply[size];
        }
    };
}
