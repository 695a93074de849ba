/*
 * Holds one forwarded message as a database row and as a Parcel payload, with its own attachments
 * nested inside. ORMLite loads those attachments eagerly through Attachment's foreignFwdMessage
 * field. The Parcel form writes the scalar fields, then messageId, then a presence flag and the
 * attachment list. The constructor reads them back in the same order. _id is not parcelled.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.FwdMessageDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Forwarded message carried as an attachment, stored in the "fwdMessage" table and parcelled
 * inside attachments. Its id is the sender id and creation time joined by "_".
 */
@DatabaseTable(tableName = "fwdMessage", daoClass = FwdMessageDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$FwdMessage")
public class FwdMessage implements Parcelable {

    /**
     * Filled in on insert; a parcelled copy has 0 here.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    /**
     * Stored in column fwd_id as the sender id and creation time joined by "_".
     */
    @DatabaseField(columnName = "fwd_id")
    private String fmId;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "from_id")
    private String fromId;
    @DatabaseField(columnName = "body")
    private String body;
    @DatabaseField(columnName = "create_time")
    private long createTime;
    /**
     * The attachments of the forwarded message point back here through Attachment's
     * foreign_fwd_id column, not through fwd_id (which links an attachment to this message).
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 99, foreignFieldName = "foreignFwdMessage")
    private Collection<Attachment> attachs;
    /**
     * Id of the original message when forwarding from a chat. Not a column; it is parcelled.
     */
    private String messageId;

    public FwdMessage() {
    }

    /**
     * Boxes the int, so the result is never null.
     */
    public Integer getBaseId() {
        return _id;
    }

    /**
     * Unboxes its argument, so passing null throws a NullPointerException.
     */
    public void setBaseId(Integer baseId) {
        this._id = baseId;
    }

    public String getFmId() {
        return fmId;
    }

    public void setFmId(String fmId) {
        this.fmId = fmId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public Collection<Attachment> getAttachs() {
        // Returns a new list each time, so adding to or removing from the result does not touch
        // the stored collection; null stays null.
        return (attachs != null) ? new ArrayList<Attachment>(attachs) : null;
    }

    public void setAttachs(Collection<Attachment> attachs) {
        // Keeps the given collection itself, not a copy.
        this.attachs = attachs;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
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
        dest.writeString(fmId);
        dest.writeInt(networkId);
        dest.writeString(fromId);
        dest.writeString(body);
        dest.writeLong(createTime);
        // messageId is parcelled even though it is not a column, so it survives only in memory and
        // Parcels.
        dest.writeString(messageId);
        // The flag byte keeps null apart from empty: null writes only 0, while an empty list
        // writes 1 and then a list of 0 items.
        if (attachs != null) {
            dest.writeByte((byte) 1);
            // Copies into an ArrayList because writeTypedList takes a List; each Attachment writes
            // itself with its own writeToParcel.
            dest.writeTypedList(new ArrayList<Attachment>(attachs));
        } else {
            dest.writeByte((byte) 0);
        }
    }

    protected FwdMessage(Parcel in) {
        fmId = in.readString();
        networkId = in.readInt();
        fromId = in.readString();
        body = in.readString();
        createTime = in.readLong();
        messageId = in.readString();
        // Mirrors the flag: with byte 0 attachs stays null, and with byte 1 the list is read, even
        // if it is empty.
        if (in.readByte() != 0) {
            ArrayList<Attachment> list = new ArrayList<Attachment>();
            // Each item is rebuilt through Attachment.CREATOR; a Parcel written in another order
            // fails or yields wrong values here.
            in.readTypedList(list, Attachment.CREATOR);
            attachs = list;
        }
    }

    /**
     * Used to rebuild forwarded messages, including those nested in other attachments.
     */
    public static final Parcelable.Creator<FwdMessage> CREATOR = new Parcelable.Creator<FwdMessage>() {
        public FwdMessage createFromParcel(Parcel in) {
            return new FwdMessage(in);
        }

        public FwdMessage[] newArray(int size) {
            return new FwdMessage[size];
        }
    };
}
