/*
 * Holds one file attachment as a database row and as a Parcel payload. ORMLite maps the fields to
 * the "document" table. writeToParcel and the Parcel constructor keep the same field order. The
 * generated _id is not parcelled, so a rebuilt copy has _id 0.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.DocumentDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * Document (file) attachment, stored in the "document" table and parcelled inside attachments.
 */
@DatabaseTable(tableName = "document", daoClass = DocumentDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Document")
public class Document implements Parcelable {

    /**
     * Filled in by the database on insert; 0 for unsaved or parcelled objects.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    /**
     * The document's own id as a string, apart from the local row key.
     */
    @DatabaseField(columnName = "did")
    private String did;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "owner")
    private String owner;
    @DatabaseField(columnName = "is_group")
    private boolean isGroup;
    /**
     * Has a getter but no setter, so it is filled only by the database mapping or by the Parcel
     * constructor.
     */
    @DatabaseField(columnName = "access_key")
    private String access_key;
    @DatabaseField(columnName = "title")
    private String title;
    /**
     * File size in bytes.
     */
    @DatabaseField(columnName = "size")
    private long size;
    /**
     * File extension without the dot, e.g. "gif".
     */
    @DatabaseField(columnName = "ext")
    private String ext;
    /**
     * Column "file" holds the file's URL.
     */
    @DatabaseField(columnName = "file")
    private String fileUrl;
    /**
     * Column "thumb" holds the preview's URL; it may be null.
     */
    @DatabaseField(columnName = "thumb")
    private String thumbUrl;

    public Document() {
    }

    /**
     * Local row id, 0 unless the object was read from the database.
     */
    public int getBaseId() {
        return _id;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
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

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    /**
     * Null when the row or Parcel carried no key.
     */
    public String getAccess_key() {
        return access_key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. _id is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeInt(networkId);
        dest.writeString(owner);
        // true is written as byte 1 and false as 0; the constructor reads any nonzero byte as
        // true.
        dest.writeByte((byte) (isGroup ? 1 : 0));
        // access_key is parcelled even though no setter exists, so it survives the trip between
        // screens.
        dest.writeString(access_key);
        dest.writeString(title);
        // writeLong keeps sizes above the int range, such as 3,000,000,000 bytes.
        dest.writeLong(size);
        dest.writeString(ext);
        dest.writeString(fileUrl);
        dest.writeString(thumbUrl);
    }

    /**
     * Reads the values in the writer's order; a new field must be added at the same place in both
     * methods.
     */
    protected Document(Parcel in) {
        did = in.readString();
        networkId = in.readInt();
        owner = in.readString();
        isGroup = in.readByte() != 0;
        access_key = in.readString();
        title = in.readString();
        size = in.readLong();
        ext = in.readString();
        fileUrl = in.readString();
        thumbUrl = in.readString();
    }

    /**
     * Used whenever a Document is read back from a Parcel, including inside attachments.
     */
    public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
        public Document createFromParcel(Parcel in) {
            return new Document(in);
        }

        public Document[] newArray(int size) {
            return new Document[size];
        }
    };
}
