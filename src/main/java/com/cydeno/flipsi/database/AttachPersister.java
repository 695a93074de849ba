/*
 * Fills RoboSpice's ObjectPersister contract for Attachment, but each override only writes a log
 * line naming itself and returns a fixed value. Loads, the key list and the save return null,
 * removal and the presence check return false, and the creation date is 0; nothing is stored or
 * read.
 */
package com.cydeno.flipsi.database;

import android.app.Application;

import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.utils.LogUtils;
import com.octo.android.robospice.persistence.ObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheLoadingException;
import com.octo.android.robospice.persistence.exception.CacheSavingException;
import com.octo.android.robospice.persistence.ormlite.RoboSpiceDatabaseHelper;

import java.util.List;

public class AttachPersister extends ObjectPersister<Attachment> {
    private RoboSpiceDatabaseHelper databaseHelper;

    /**
     * The application and element class go to the base persister, and the ORMLite helper is kept
     * in databaseHelper.
     */
    public AttachPersister(Application application, RoboSpiceDatabaseHelper databaseHelper, Class<Attachment> clazz) {
        super(application, clazz);
        this.databaseHelper = databaseHelper;
    }

    @Override
    public Attachment loadDataFromCache(Object cacheKey, long expiryDurationInMillis) throws CacheLoadingException {
        LogUtils.log("AttachPersister loadDataFromCache");
        return null;
    }

    @Override
    public List<Attachment> loadAllDataFromCache() throws CacheLoadingException {
        LogUtils.log("AttachPersister loadAllDataFromCache");
        return null;
    }

    @Override
    public List<Object> getAllCacheKeys() {
        LogUtils.log("AttachPersister getAllCacheKeys");
        return null;
    }

    @Override
    public Attachment saveDataToCacheAndReturnData(Attachment attachment, Object o) throws CacheSavingException {
        LogUtils.log("AttachPersister saveDataToCacheAndReturnData");
        return null;
    }

    @Override
    public boolean removeDataFromCache(Object o) {
        LogUtils.log("AttachPersister removeDataFromCache");
        return false;
    }

    @Override
    public void removeAllDataFromCache() {
        LogUtils.log("AttachPersister removeAllDataFromCache");
    }

    @Override
    public long getCreationDateInCache(Object o) throws CacheLoadingException {
        // Every key reports a creation time of 0.
        LogUtils.log("AttachPersister getCreationDateInCache");
        return 0;
    }

    @Override
    public boolean isDataInCache(Object o, long cacheDuration) {
        // false comes back for every key and duration, so callers see a cache miss each time.
        LogUtils.log("AttachPersister isDataInCache");
        return false;
    }
}
