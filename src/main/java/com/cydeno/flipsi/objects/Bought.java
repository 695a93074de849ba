/*
 * Maps one purchased item to a row of the ORMLite table bought, with each annotated field as a
 * column. The contract annotation names the content-provider contract class for this table.
 * Download parameters are kept only in memory.
 */
package com.cydeno.flipsi.objects;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.ArrayList;

@DatabaseTable(tableName = "bought")
@AdditionalAnnotation.Contract(contractClassName = "com.cydeno.flipsi.provider.ProviderContract$Bought")
public class Bought {

    /**
     * _id is the primary key, the column name Android cursor adapters expect.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;
    @DatabaseField(columnName = "name")
    private String name;
    @DatabaseField(columnName = "need_subscr")
    private boolean needSubscr;
    @DatabaseField(columnName = "subscr_to")
    private long subscrTo;
    /**
     * Only the Content id is stored in content_id, but foreignAutoRefresh makes ORMLite load the
     * full Content whenever a Bought is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "content_id")
    private Content content;

    /**
     * This field has no DatabaseField annotation, so it is never persisted and is null after a row
     * is reloaded.
     */
    private String[] downloadParams;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String[] getDownloadParams() {
        return downloadParams;
    }

    public void setDownloadParams(String[] downloadParams) {
        this.downloadParams = downloadParams;
    }

    /**
     * A concrete, non-generic list type for Bought objects.
     */
    public static class List extends ArrayList<Bought> {

    }
}
