/*
 * Maps one location row to the geo table through ORMLite and carries the same data between Android
 * components as a Parcelable. The database fills every annotated field. On the parcel side,
 * writeToParcel emits the fields in a fixed order and the Parcel constructor, reached through
 * CREATOR, reads them back in that order. A parcelled copy keeps the gid, account, network,
 * coordinates and description, but not the row id.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.database.dao.GeoDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * Location attachment, stored in the "geo" table and parcelled inside attachments. Its id is
 * "geo_" plus the id of the object that carries it.
 */
@DatabaseTable(tableName = "geo", daoClass = GeoDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Geo")
public class Geo implements Parcelable {

    /**
     * Assigned by the database on insert. It stays 0 on a new object and on any copy built from a
     * Parcel, so getBaseId only names a row for objects ORMLite has loaded or saved.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "gid")
    private String gid;
    @DatabaseField(columnName = "account_id")
    private String accId;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    /**
     * Latitude and longitude go through the parcel as doubles, so their full precision survives
     * the round trip.
     */
    @DatabaseField(columnName = "lat")
    private double lat;
    @DatabaseField(columnName = "lon")
    private double lon;
    @DatabaseField(columnName = "descr")
    private String description;

    public Geo() {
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

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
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
        dest.writeString(gid);
        dest.writeString(accId);
        dest.writeInt(networkId);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(description);
    }

    protected Geo(Parcel in) {
        gid = in.readString();
        accId = in.readString();
        networkId = in.readInt();
        lat = in.readDouble();
        lon = in.readDouble();
        description = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild a Geo from the stream written by writeToParcel,
     * and newArray to size arrays of Geo for typed-array reads.
     */
    public static final Parcelable.Creator<Geo> CREATOR = new Parcelable.Creator<Geo>() {
        public Geo createFromParcel(Parcel in) {
            return new Geo(in);
        }

        public Geo[] newArray(int size) {
            return new Geo[size];
        }
    };
}
