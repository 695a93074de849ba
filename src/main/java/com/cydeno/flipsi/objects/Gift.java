/*
 * Maps one gift row to the gift table through ORMLite and lets it travel between Android
 * components as a Parcelable. writeToParcel emits the gid, the network id and two image addresses
 * in a fixed sequence. The Parcel constructor consumes them in the same sequence, and CREATOR is
 * the entry point Android uses to run that constructor.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.GiftDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * Gift attachment, stored in the "gift" table and parcelled inside attachments.
 */
@DatabaseTable(tableName = "gift", daoClass = GiftDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Gift")
public class Gift implements Parcelable {

    /**
     * Generated by the database on insert. A Gift rebuilt from a Parcel keeps the default 0 here,
     * so getBaseId on such a copy names no row.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "gid")
    private String gid;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "image_s")
    private String image_s;
    @DatabaseField(columnName = "image_m")
    private String image_m;

    public Gift() {
    }

    public int getBaseId() {
        return _id;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. _id is left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the strings may be null: Parcel.writeString records the null and readString
        // returns null again, so missing values round-trip as null.
        dest.writeString(gid);
        dest.writeInt(networkId);
        dest.writeString(image_s);
        dest.writeString(image_m);
    }

    protected Gift(Parcel in) {
        gid = in.readString();
        networkId = in.readInt();
        image_s = in.readString();
        image_m = in.readString();
    }

    public static final Parcelable.Creator<Gift> CREATOR = new Parcelable.Creator<Gift>() {
        public Gift createFromParcel(Parcel in) {
            return new Gift(in);
        }

        public Gift[] newArray(int size) {
            return new Gift[size];
        }
    };
}
