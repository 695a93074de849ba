/*
 * Holds one store product as a row of the ORMLite "product" table, exposed through the provider
 * contract, and passes it between Android components as a Parcelable. The product type is kept as
 * an int code, and a deprecated setter maps type names to those codes. isNew is not a column:
 * ORMLite reads create_date through setCreateDate, which derives isNew from it, and the parcel
 * then carries the flag along. Equality and hashing both use createDate, pid, type and typeName,
 * so the two stay consistent.
 */
package com.cydeno.flipsi.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.database.dao.ProductDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.text.ParseException;
import java.util.ArrayList;

@DatabaseTable(daoClass = ProductDao.class, tableName = "product")
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Product")
public class Product implements Parcelable {
    /**
     * Int type codes stored in the type column; setType(String) maps "theme", "sticker",
     * "background" and "postcard" onto them.
     */
    public final static int THEME = 2;
    public final static int STICKER = 3;
    public final static int BACKGROUND = 4;
    public final static int POSTCARD = 5;

    /**
     * Age limit in whole days: a product aged 0 or 1 days counts as new, and one aged 2 days or
     * more does not.
     */
    private final static int DIFF_DAYS_IS_NEW = 2;

    @DatabaseField(columnName = "pid")
    private int pid;
    @DatabaseField(columnName = "type")
    private int type;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "type_name")
    private String typeName;
    @DatabaseField(columnName = "descr")
    private String description;
    @DatabaseField(columnName = "price")
    private int price;
    @DatabaseField(columnName = "icon")
    private String icon;
    @DatabaseField(columnName = "icon_s")
    private String icon_s;
    @DatabaseField(columnName = "preview", dataType = DataType.SERIALIZABLE)
    private String[] preview;
    /**
     * useGetSet makes ORMLite load this column through setCreateDate, so isNew is recomputed each
     * time a row is read.
     */
    @DatabaseField(columnName = "create_date", useGetSet = true)
    private long createDate;
    @DatabaseField(columnName = "ratio")
    private long ratio;
    @DatabaseField(columnName = "is_bought")
    private boolean isBought;
    @DatabaseField(columnName = "need_subscr")
    private boolean needSubscr;
    @DatabaseField(columnName = "subscr_to")
    private long subscrTo;
    @DatabaseField(columnName = "tab_icon_act")
    private String tabIconAct;
    @DatabaseField(columnName = "tab_icon_inact")
    private String tabIconInact;
    @DatabaseField(columnName = "is_loaded")
    private boolean isLoaded;
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;

    /**
     * foreignAutoRefresh loads the linked Content row whenever a product is read, which is what
     * getContentId relies on.
     */
    @DatabaseField(columnName = "content_id", foreign = true, foreignAutoRefresh = true)
    private Content content;

    /**
     * typeString and isNew have no DatabaseField, so neither is stored; typeString is also not
     * written to the parcel.
     */
    private String typeString;
    private boolean isNew;

    public Product() {
    }

    public int getType() {
        return type;
    }

    public String getTypeString() {
        return typeString;
    }

    /**
     * Keeps the raw string in typeString and sets the matching code. An unrecognised name leaves
     * type unchanged, and a null argument fails at the first equals call.
     */
    @Deprecated
    public void setType(String type) {
        this.typeString = type;
        if (type.equals("sticker")) {
            this.type = STICKER;
        } else if (type.equals("theme")) {
            this.type = THEME;
        } else if (type.equals("background")) {
            this.type = BACKGROUND;
        } else if (type.equals("postcard")) {
            this.type = POSTCARD;
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public long getRatio() {
        return ratio;
    }

    public void setRatio(long ratio) {
        this.ratio = ratio;
    }


    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * The label comes from string resources keyed on the int type, not from the stored typeName
     * field. POSTCARD and any unknown code return an empty string.
     */
    public String getTypeName(Context context) {
        String res = "";
        switch (type) {
            case THEME:
                res = context.getString(R.string.product_type_theme);
                break;
            case STICKER:
                res = context.getString(R.string.product_type_stickers);
                break;
            case BACKGROUND:
                res = context.getString(R.string.product_type_backgrounds);
                break;
        }

        return res;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreateDate() {
        return createDate;
    }

    /**
     * createDate is in seconds. Example: a product created 36 hours ago gives diff 129,600,000 ms
     * and diffDays 1, which is below 2, so it is marked new. A future date gives a negative diff
     * and is also marked new. This method only sets the flag true; it never clears it.
     */
    public void setCreateDate(long createDate) throws ParseException {
        this.createDate = createDate;

        // Multiplying by 1000 turns the seconds value into milliseconds before it is subtracted
        // from the current time.
        long diff = System.currentTimeMillis() - createDate * 1000;
        // Integer division truncates toward zero, so a diff of up to one day either way gives 0.
        int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
        if (diffDays < DIFF_DAYS_IS_NEW) {
            setNew(true);
        }
    }

    public boolean isBought() {
        return isBought;
    }

    public void setIsBought(boolean isBought) {
        this.isBought = isBought;
    }

    public boolean isNeedSubscr() {
        return needSubscr;
    }

    public void setNeedSubscr(boolean needSubscr) {
        this.needSubscr = needSubscr;
    }

    public long getSubscrTo() {
        return subscrTo;
    }

    public void setSubscrTo(long subscrTo) {
        this.subscrTo = subscrTo;
    }

    /**
     * Returns the generated _id column, which stays 0 until ORMLite assigns it on insert or load.
     */
    public int getDbId() {
        return _id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.pid);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.typeName);
        dest.writeString(this.description);
        dest.writeInt(this.price);
        dest.writeString(this.icon);
        dest.writeString(this.icon_s);
        dest.writeStringArray(this.preview);
        // Each boolean is written as a single byte, 1 or 0, and read back with != 0.
        dest.writeByte((byte) (isNew ? 1 : 0));
        dest.writeLong(this.createDate);
        dest.writeLong(this.ratio);
        dest.writeByte((byte) (isBought ? 1 : 0));
        dest.writeByte((byte) (needSubscr ? 1 : 0));
        dest.writeLong(this.subscrTo);
        dest.writeString(this.tabIconAct);
        dest.writeString(this.tabIconInact);
        dest.writeByte((byte) (isLoaded ? 1 : 0));
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them; createStringArray is the
     * counterpart of writeStringArray for preview, including a null array.
     */
    private Product(Parcel in) {
        this.pid = in.readInt();
        this.type = in.readInt();
        this.name = in.readString();
        this.typeName = in.readString();
        this.description = in.readString();
        this.price = in.readInt();
        this.icon = in.readString();
        this.icon_s = in.readString();
        this.preview = in.createStringArray();
        this.isNew = in.readByte() != 0;
        this.createDate = in.readLong();
        this.ratio = in.readLong();
        this.isBought = in.readByte() != 0;
        this.needSubscr = in.readByte() != 0;
        this.subscrTo = in.readLong();
        this.tabIconAct = in.readString();
        this.tabIconInact = in.readString();
        this.isLoaded = in.readByte() != 0;
    }

    /**
     * Android uses this CREATOR to rebuild products, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    /**
     * Hashes the same four fields that equals compares, so equal products always hash equally.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The cast keeps only the low 32 bits of createDate; for example, 4294967297 (2^32 + 1)
        // contributes 1.
        result = prime * result + (int) createDate;
        result = prime * result + pid;
        result = prime * result + type;
        result = prime * result
                + ((typeName == null) ? 0 : typeName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Product other = (Product) obj;
        if (createDate != other.createDate)
            return false;
        if (pid != other.pid)
            return false;
        if (type != other.type)
            return false;
        // A null typeName matches only another null typeName.
        if (typeName == null) {
            if (other.typeName != null)
                return false;
        } else if (!typeName.equals(other.typeName))
            return false;
        return true;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon_s() {
        return icon_s;
    }

    public void setIcon_s(String icon_s) {
        this.icon_s = icon_s;
    }

    public String[] getPreview() {
        return preview;
    }

    public void setPreview(String[] preview) {
        this.preview = preview;
    }

    public String getTabIconAct() {
        return tabIconAct;
    }

    public void setTabIconAct(String tabIconAct) {
        this.tabIconAct = tabIconAct;
    }

    public String getTabIconInact() {
        return tabIconInact;
    }

    public void setTabIconInact(String tabIconInact) {
        this.tabIconInact = tabIconInact;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    /**
     * Returns null when no Content is linked; otherwise returns content.getId().
     */
    public Integer getContentId() {
        return content != null ? content.getId() : null;
    }

    /**
     * Adds no members of its own; it gives ArrayList<Product> a non-generic class name.
     */
    public static class List extends ArrayList<Product> {
    }
}
