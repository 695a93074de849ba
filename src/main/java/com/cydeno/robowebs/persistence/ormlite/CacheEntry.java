/*
 * ORMLite row of the cache_entry table. It links a cache key to a stored result by class name and
 * id, and records the save time that freshness checks use.
 */
package com.cydeno.robowebs.persistence.ormlite;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One cached result: the cache key, the class and database id of the stored result, and when it
 * was stored.
 */
@DatabaseTable(tableName = "cache_entry")
public class CacheEntry {

    /**
     * The cache key is the primary key, so saving again under one key replaces the entry.
     */
    @DatabaseField(id = true, columnName = "cache_key")
    private String cacheKey;
    @DatabaseField(columnName = "result_class")
    private String resultClassName;
    /**
     * Kept as text so an id of any type fits; load turns it back into the id field's type.
     */
    @DatabaseField(columnName = "result_id")
    private String resultId;
    @DatabaseField(columnName = "timestamp")
    private long timestamp;

    /**
     * ORMLite builds the rows it reads from the table through this constructor.
     */
    public CacheEntry() {
    }

    public CacheEntry(String cacheKey, long timestamp, Class<?> resultClass, Object resultId) {
        this.cacheKey = cacheKey;
        this.timestamp = timestamp;
        this.resultClassName = resultClass.getName();
        // String.valueOf turns a null id into the text null.
        this.resultId = String.valueOf(resultId);
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getResultId() {
        return resultId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
