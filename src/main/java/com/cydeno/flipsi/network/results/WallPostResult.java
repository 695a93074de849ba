/*
 * Holds one wall reply both in memory and as a row keyed by network. ORMLite saves only the id and
 * network columns, and the post, user and group collections stay on the object for
 * WallPostResultDao. Unlike NewsFeedResult it keeps no paging token or clear flag.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.database.dao.WallPostResultDao;
import com.cydeno.flipsi.objects.Group;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.WallPost;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reply of a wall request. Only the network is a column (one row per network); WallPostResultDao
 * saves the posts, users and groups to their own tables.
 */
@DatabaseTable(tableName = "wall_get_result", daoClass = WallPostResultDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$WallPostResult")
public class WallPostResult {

    /**
     * Generated on insert; getBaseId returns 0 until the row is saved.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "network_id")
    private int networkId;

    /**
     * These are not columns, so a copy read back from the table has them null.
     */
    private Collection<WallPost> wallList;
    private Collection<User> users;
    private Collection<Group> groups;

    public WallPostResult() {
    }

    public int getBaseId() {
        return id;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public Collection<WallPost> getWallList() {
        return wallList;
    }

    /**
     * Takes an ArrayList but stores it as a Collection, so the getter gives no index access.
     */
    public void setWallList(ArrayList<WallPost> wallList) {
        this.wallList = wallList;
    }

    public Collection<User> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    public Collection<Group> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }
}
