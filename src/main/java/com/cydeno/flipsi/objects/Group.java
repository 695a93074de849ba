/*
 * Maps one community row to the group table through ORMLite and holds its name, type, closed and
 * following flags, follower count and two image addresses. Unlike the attachment classes beside
 * it, it is not Parcelable, so it can only be passed by reference or reloaded from the database.
 * Every field except the row id and the account id has a setter; those two are filled only when
 * ORMLite loads a row.
 */
package com.cydeno.flipsi.objects;

import com.cydeno.flipsi.database.dao.GroupDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * Community (group or page) that owns or signs wall posts, stored in the "group" table.
 */
@DatabaseTable(tableName = "group", daoClass = GroupDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Group")
public class Group {

    /**
     * Generated by the database on insert and 0 until then; getBaseId reports it unchanged.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int _id;
    @DatabaseField(columnName = "gid")
    private String gid;
    /**
     * Has a getter but no setter, so a Group built by hand leaves it null, and it is stored as
     * null when such an object is saved.
     */
    @DatabaseField(columnName = "account_id")
    private String accountId;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    @DatabaseField(columnName = "name")
    private String name;
    /**
     * Stored as a plain int with no values defined here, so callers decide how to read it.
     */
    @DatabaseField(columnName = "type")
    private int type;
    @DatabaseField(columnName = "closed")
    private boolean closed;
    @DatabaseField(columnName = "following")
    private boolean following;
    @DatabaseField(columnName = "followers")
    private int followers;
    @DatabaseField(columnName = "image_s")
    private String image_s;
    @DatabaseField(columnName = "image_m")
    private String image_m;

    public Group() {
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

    public String getAccountId() {
        return accountId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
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
}
