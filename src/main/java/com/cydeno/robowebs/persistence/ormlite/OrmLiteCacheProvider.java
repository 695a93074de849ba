/*
 * Stores each result as a row of its own class's table and records a CacheEntry keyed by the
 * string form of the cache key. load reads the entry, checks its age and fetches the row by the
 * recorded id. save writes the row first and then the entry, and remove deletes both. forType
 * hands out an OrmLitePersistence only for the types given to the constructor.
 */
package com.cydeno.robowebs.persistence.ormlite;

import android.app.Application;

import com.cydeno.robowebs.persistence.MultiTypePersistence;
import com.cydeno.robowebs.persistence.TypedPersistence;
import com.cydeno.robowebs.persistence.exception.CacheException;
import com.cydeno.robowebs.persistence.exception.LoadException;
import com.cydeno.robowebs.persistence.exception.SaveException;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Caches results in the database of an OrmLiteDatabaseHelper: each result is saved through the
 * DAO of its class, and a CacheEntry keyed by the cache key points at its row. The tables of
 * CacheEntry and of every given type are created here when missing.
 */
public class OrmLiteCacheProvider extends MultiTypePersistence {

    private final OrmLiteDatabaseHelper databaseHelper;

    public OrmLiteCacheProvider(Application application, OrmLiteDatabaseHelper databaseHelper, List<Class<?>> types) throws CacheException {
        super(application, types);
        this.databaseHelper = databaseHelper;
        try {
            // Any SQL failure while creating the tables fails construction with a CacheException
            // that carries only the message.
            TableUtils.createTableIfNotExists(databaseHelper.getConnectionSource(), CacheEntry.class);
            for (Class<?> type : types) {
                TableUtils.createTableIfNotExists(databaseHelper.getConnectionSource(), type);
            }
        } catch (SQLException e) {
            throw new CacheException("Cache tables could not be created: " + e.getMessage());
        }
    }

    @Override
    public <DATA> TypedPersistence<DATA> forType(Class<DATA> type) throws CacheException {
        if (!supports(type)) {
            throw new CacheException("No cache for type " + type.getName());
        }
        // A new view is made for each call, and all of them share this provider's database helper.
        return new OrmLitePersistence<>(getApplication(), type);
    }

    /**
     * Removes the cache entry of this key and the row it points at. Returns false when there was
     * no entry or on an SQL error.
     */
    public boolean remove(Class<?> type, Object cacheKey) {
        try {
            Dao<CacheEntry, String> cacheDao = databaseHelper.getDao(CacheEntry.class);
            // Keys match by toString, so 42 and "42" find the same entry.
            CacheEntry entry = cacheDao.queryForId(cacheKey.toString());
            if (entry == null) {
                return false;
            }
            Dao<?, ?> dao = databaseHelper.getDao(type);
            // The row is deleted by raw SQL on the table and id column taken from the DAO's table
            // info, with the stored id bound as the argument. The cast expects the DAO to be a
            // BaseDaoImpl.
            dao.executeRaw("DELETE FROM `" + ((BaseDaoImpl<?, ?>) dao).getTableInfo().getTableName() + "` WHERE `"
                    + ((BaseDaoImpl<?, ?>) dao).getTableInfo().getIdField().getColumnName() + "` = ?", entry.getResultId());
            // The entry is deleted after the row it points at.
            cacheDao.deleteById(entry.getCacheKey());
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A max age of 0 accepts an entry of any age.
     */
    private static boolean isFresh(CacheEntry entry, long maxCacheAge) {
        // Example: stored at 1,000 ms and checked at 6,000 with a max age of 5,000, the check is
        // 5,000 <= 5,000, so the entry is fresh; one ms later it is stale. A negative max age
        // finds nothing fresh unless the timestamp lies in the future.
        return maxCacheAge == 0 || System.currentTimeMillis() - entry.getTimestamp() <= maxCacheAge;
    }

    private class OrmLitePersistence<T> extends TypedPersistence<T> {

        OrmLitePersistence(Application application, Class<T> type) {
            super(application, type);
        }

        private CacheEntry queryEntry(Object cacheKey) throws SQLException {
            Dao<CacheEntry, String> cacheDao = databaseHelper.getDao(CacheEntry.class);
            return cacheDao.queryForId(cacheKey.toString());
        }

        /**
         * Returns null when there is no entry or it is older than maxCacheAge.
         */
        @Override
        @SuppressWarnings("unchecked")
        public T load(Object cacheKey, long maxCacheAge) throws LoadException {
            try {
                CacheEntry entry = queryEntry(cacheKey);
                if (entry == null || !OrmLiteCacheProvider.isFresh(entry, maxCacheAge)) {
                    return null;
                }
                BaseDaoImpl<T, Object> dao = databaseHelper.getDao(getType());
                // The id was stored as text, and the id field converts it back, for example "42"
                // into the int 42 for an int id.
                Object id = dao.getTableInfo().getIdField().convertStringToJavaField(entry.getResultId(), 0);
                return dao.queryForId(id);
            } catch (SQLException e) {
                throw new LoadException("Cache entry " + cacheKey + " could not be read: " + e.getMessage());
            }
        }

        @Override
        public T save(T data, Object cacheKey) throws SaveException {
            try {
                Dao<T, Object> dao = databaseHelper.getDao(getType());
                // The row is written first, so extractId reads the id it was stored under,
                // including an id the database generated.
                dao.createOrUpdate(data);
                Dao<CacheEntry, String> cacheDao = databaseHelper.getDao(CacheEntry.class);
                // The timestamp is the save time, and an older entry under the same key is
                // replaced.
                cacheDao.createOrUpdate(new CacheEntry(cacheKey.toString(), System.currentTimeMillis(), getType(), dao.extractId(data)));
                return data;
            } catch (SQLException e) {
                throw new SaveException("Result for " + cacheKey + " could not be saved: " + e.getMessage());
            }
        }

        @Override
        public boolean exists(Object cacheKey) {
            try {
                return queryEntry(cacheKey) != null;
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public boolean isFresh(Object cacheKey, long maxCacheAge) {
            try {
                CacheEntry entry = queryEntry(cacheKey);
                // Unlike load, an SQL error here gives false instead of an exception.
                return entry != null && OrmLiteCacheProvider.isFresh(entry, maxCacheAge);
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
