/*
 * Holds one news feed page both in memory and as a database row. ORMLite persists only the
 * annotated fields, while the three collections and the clear flag live only on the object, for
 * NewsFeedResultDao to handle. Setters take ArrayLists but getters hand back plain Collections, so
 * callers reading a page cannot rely on list indexing.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.database.dao.NewsFeedResultDao;
import com.cydeno.flipsi.objects.Group;
import com.cydeno.flipsi.objects.News;
import com.cydeno.flipsi.objects.User;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One page of a network's news feed. Only the network and the paging token are columns (one row
 * per network); NewsFeedResultDao saves the news, users and groups to their own tables.
 */
@DatabaseTable(tableName = "news_feed_result", daoClass = NewsFeedResultDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$NewsFeedResult")
public class NewsFeedResult {

    /**
     * Generated by the database on insert; it is 0 until the row is saved.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "network_id")
    private int networkId;
    /**
     * Token for the next page, null when there is none.
     */
    @DatabaseField(columnName = "paging_next")
    private String pagingNext;

    /**
     * These have no DatabaseField annotation, so they are never columns and are null on an object
     * read back from the table.
     */
    private Collection<News> newsList;
    private Collection<User> users;
    private Collection<Group> groups;
    /**
     * True for a first page: the stored feed is dropped before this page is saved.
     */
    private boolean needClearCache;

    public NewsFeedResult() {
    }

    /**
     * Returns the generated _id column, which is 0 for a page never saved.
     */
    public int getBaseId() {
        return id;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String getPagingNext() {
        return pagingNext;
    }

    public void setPagingNext(String pagingNext) {
        this.pagingNext = pagingNext;
    }

    public Collection<News> getNewsList() {
        return newsList;
    }

    /**
     * Takes an ArrayList but stores it as a Collection, so getNewsList offers no index access.
     */
    public void setNewsList(ArrayList<News> newsList) {
        this.newsList = newsList;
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

    public boolean isNeedClearCache() {
        return needClearCache;
    }

    /**
     * A plain field with no column, so the flag is lost when the row is read back and reads false
     * there.
     */
    public void setNeedClearCache(boolean needClearCache) {
        this.needClearCache = needClearCache;
    }
}
