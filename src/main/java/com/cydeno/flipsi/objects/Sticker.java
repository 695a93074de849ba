/*
 * Maps one row of the sticker table through ORMLite annotations, naming StickerDao as its DAO and
 * a provider contract class for content-provider access, and lets a sticker move between Android
 * components as a Parcelable. Plain getters and setters hold the state. writeToParcel and the
 * private Parcel constructor must write and read the same fields in the same order, and the
 * database key _id is not part of that pair.
 */
package com.cydeno.flipsi.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.cydeno.flipsi.database.dao.StickerDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

@DatabaseTable(tableName = "sticker", daoClass = StickerDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Sticker")
public class Sticker implements Parcelable {

    /**
     * ORMLite fills this in when the row is inserted (generatedId), so a sticker built with the
     * public constructor or read from a parcel keeps the default 0.
     */
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    private int _id;

    @DatabaseField(columnName = "network_id")
    private int networkId;

    @DatabaseField(columnName = "sid")
    private String sid;

    @DatabaseField(columnName = "product_id")
    private String productId;

    /**
     * The three image columns and image_file are stored as plain strings; this class neither
     * checks nor derives them.
     */
    @DatabaseField(columnName = "image_xs")
    private String image_xs;

    @DatabaseField(columnName = "image_s")
    private String image_s;

    @DatabaseField(columnName = "image_m")
    private String image_m;

    @DatabaseField(columnName = "image_file")
    private String image_file;

    @DatabaseField(columnName = "width")
    private int width;

    @DatabaseField(columnName = "height")
    private int height;

    /**
     * ORMLite needs this no-argument constructor to create instances before it fills the annotated
     * fields.
     */
    public Sticker() {

    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getImage_xs() {
        return image_xs;
    }

    public void setImage_xs(String image_xs) {
        this.image_xs = image_xs;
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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    // ---------------------------
    // BEGIN Sticker Parcelable implementation
    // ---------------------------

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Nine values go out in the order the Parcel constructor reads them: an int, six strings,
        // then width and height. Adding a field means changing both places in step.
        out.writeInt(networkId);
        out.writeString(sid);
        out.writeString(productId);
        out.writeString(image_xs);
        out.writeString(image_s);
        out.writeString(image_m);
        out.writeString(image_file);
        out.writeInt(width);
        out.writeInt(height);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild stickers, and arrays of them,
     * from a parcel.
     */
    public static final Parcelable.Creator<Sticker> CREATOR = new Parcelable.Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    /**
     * Only CREATOR reaches this constructor. A mismatch with writeToParcel shifts every later
     * value, for example reading a string where an int was written.
     */
    private Sticker(Parcel in) {
        networkId = in.readInt();
        sid = in.readString();
        productId = in.readString();
        image_xs = in.readString();
        image_s = in.readString();
        image_m = in.readString();
        image_file = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Boxes the primitive key, so the result is never null; it is 0 for a sticker not yet saved.
     */
    public Integer getBaseId() {
        return _id;
    }

    public String getImage_file() {
        return image_file;
    }

    public void setImage_file(String image_file) {
        this.image_file = image_file;
    }
}
