/*
 * Opens the cache's SQLite database through ORMLite and hands out DAOs; its create and upgrade
 * hooks do nothing.
 */
package com.cydeno.robowebs.persistence.ormlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database helper for the cache. No table is made here: OrmLiteCacheProvider creates the tables
 * of the types it caches when it is built.
 */
public class OrmLiteDatabaseHelper extends OrmLiteSqliteOpenHelper {

    public OrmLiteDatabaseHelper(Context context, String databaseName, int databaseVersion) {
        // The null argument leaves the default cursor factory in place.
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

    /**
     * A version change neither drops nor migrates tables, and existing tables stay as they are
     * because the provider only creates missing ones.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Saves the object through the DAO of its class, so a DAO class that saves the object's
     * children does so here too.
     */
    public <T> void createOrUpdateInDatabase(T object, Class<T> clazz) throws SQLException {
        // Uses the DAO of clazz rather than that of the object's runtime class.
        Dao<T, ?> dao = getDao(clazz);
        dao.createOrUpdate(object);
    }
}
