/*
 * Maps the store reply to one "content" row holding the balance, with products and bought items
 * linked by foreign key. The reply code lives only in memory. The two collections are lazy ORMLite
 * foreign collections when read from the database, or plain collections when set from a reply.
 */
package com.cydeno.flipsi.objects;

import com.cydeno.flipsi.database.dao.ContentDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.Collection;

/**
 * The store's reply: the coin balance, the products on sale and the bought ones. Stored as a
 * single row of the "content" table; products and bought items point to it through their
 * content_id column.
 */
@DatabaseTable(tableName = "content", daoClass = ContentDao.class)
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Content")
public class Content {

    /**
     * Generated on insert; products and bought rows refer to this value.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;
    @DatabaseField(columnName = "balance")
    private int balance;
    /**
     * Reply code of the store request: 0 success, 1 session expired, -1 request failed. Not a
     * column.
     */
    private int code;
    /**
     * Not eager: on a loaded row, ORMLite queries the products when the collection is iterated,
     * not when the row is read.
     */
    @ForeignCollectionField(eager = false)
    private Collection<Product> available;
    /**
     * Lazy in the same way as available.
     */
    @ForeignCollectionField(eager = false)
    private Collection<Bought> bought;

    public Content() {
    }

    public int getId() {
        return id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public Collection<Product> getAvailable() {
        return available;
    }

    public void setAvailable(Collection<Product> available) {
        // Keeps the given collection as is; no copy is made.
        this.available = available;
    }

    public Collection<Bought> getBought() {
        return bought;
    }

    public void setBought(Collection<Bought> bought) {
        this.bought = bought;
    }
}
