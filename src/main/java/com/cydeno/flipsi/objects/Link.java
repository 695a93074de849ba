/*
 * Maps one web link row to the link table through ORMLite and carries it between Android
 * components as a Parcelable. writeToParcel writes the link id, account, network, title, address,
 * image and description in one fixed sequence. The Parcel constructor, which CREATOR invokes for
 * Android, reads them back in that sequence. Only the database row id is lost in a parcelled copy.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.LinkDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * Web link attachment, stored in the "link" table and parcelled inside attachments. Its id is
 * "link_" plus the id of the object that carries it.
 */
@DatabaseTable(tableName = "link", daoClass = LinkDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Link")
public class Link implements Parcelable {

    /**
     * Generated by the database when the row is inserted. It is 0 on a fresh Link and on any Link
     * rebuilt from a Parcel, since the parcel does not carry it.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    /**
     * Unlike the other attachment classes, the network-side id here lives in the lid column rather
     * than gid, so queries on this table must use that name.
     */
    @DatabaseField(columnName = "lid")
    private String lid;
    @DatabaseField(columnName = "account_id")
    private String accId;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "title")
    private String title;
    @DatabaseField(columnName = "url")
    private String url;
    @DatabaseField(columnName = "image")
    private String image;
    @DatabaseField(columnName = "descr")
    private String description;

    public Link() {
    }

    public int getBaseId() {
        return _id;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public String getAccId() {
        return accId;
    }

    public void setAccId(String accId) {
        this.accId = accId;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
        // Seven entries go out here, six strings and one int. A new field has to be added at the
        // same position in the Parcel constructor, or every later read shifts onto the wrong
        // value.
        dest.writeString(lid);
        dest.writeString(accId);
        dest.writeInt(networkId);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(image);
        dest.writeString(description);
    }

    protected Link(Parcel in) {
        lid = in.readString();
        accId = in.readString();
        networkId = in.readInt();
        title = in.readString();
        url = in.readString();
        image = in.readString();
        description = in.readString();
    }

    public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}
