// Stand-in for ormlite-content-provider's OrmLiteSimpleContentProvider (com.tojc.ormlite.android,
// not served by any registry): a ContentProvider over the SQLite database of an OrmLite helper.
// A URI is matched against the MatcherController's patterns and the call is handed to
// onQuery/onInsert/onUpdate/onDelete, whose default implementations run it on the matched table
// (restricted to the row whose id ends a single-row URI). Changes are notified on the URI.
package com.tojc.ormlite.android;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.tojc.ormlite.android.framework.MatcherController;
import com.tojc.ormlite.android.framework.MatcherPattern;
import com.tojc.ormlite.android.framework.OperationParameters;

import java.util.ArrayList;

public abstract class OrmLiteSimpleContentProvider<T extends OrmLiteSqliteOpenHelper> extends ContentProvider {

    private MatcherController controller;

    protected abstract T getHelper();

    protected void setMatcherController(MatcherController controller) {
        this.controller = controller;
    }

    private MatcherPattern findPattern(Uri uri) {
        MatcherPattern pattern = controller.findMatcherPattern(uri);
        if (pattern == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return pattern;
    }

    @Override
    public String getType(Uri uri) {
        MatcherPattern pattern = controller.findMatcherPattern(uri);
        return pattern != null ? pattern.getMimeType() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatcherPattern pattern = findPattern(uri);
        T helper = getHelper();
        Cursor cursor = onQuery(helper, helper.getReadableDatabase(), pattern,
                new OperationParameters.QueryParameters(uri, projection, selection, selectionArgs, sortOrder));
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        MatcherPattern pattern = findPattern(uri);
        T helper = getHelper();
        Uri result = onInsert(helper, helper.getWritableDatabase(), pattern, new OperationParameters.InsertParameters(uri, values));
        if (result != null) {
            getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        MatcherPattern pattern = findPattern(uri);
        T helper = getHelper();
        int count = onUpdate(helper, helper.getWritableDatabase(), pattern,
                new OperationParameters.UpdateParameters(uri, values, selection, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        MatcherPattern pattern = findPattern(uri);
        T helper = getHelper();
        int count = onDelete(helper, helper.getWritableDatabase(), pattern,
                new OperationParameters.DeleteParameters(uri, selection, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Runs all operations in one transaction: either all of them take effect or none.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    public Cursor onQuery(T helper, SQLiteDatabase db, MatcherPattern target, OperationParameters.QueryParameters parameters) {
        String selection = parameters.getSelection();
        String[] selectionArgs = parameters.getSelectionArgs();
        if (target.isItem()) {
            selection = DatabaseUtils.concatenateWhere(selection, target.getIdColumnName() + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{parameters.getUri().getLastPathSegment()});
        }
        return db.query(target.getTableName(), parameters.getProjection(), selection, selectionArgs, null, null,
                parameters.getSortOrder());
    }

    public Uri onInsert(T helper, SQLiteDatabase db, MatcherPattern target, OperationParameters.InsertParameters parameters) {
        if (target.isItem()) {
            throw new IllegalArgumentException("Cannot insert into a row URI " + parameters.getUri());
        }
        long id = db.insert(target.getTableName(), null, parameters.getValues());
        if (id < 0) {
            throw new SQLException("Failed to insert row into " + parameters.getUri());
        }
        return ContentUris.withAppendedId(parameters.getUri(), id);
    }

    public int onUpdate(T helper, SQLiteDatabase db, MatcherPattern target, OperationParameters.UpdateParameters parameters) {
        String selection = parameters.getSelection();
        String[] selectionArgs = parameters.getSelectionArgs();
        if (target.isItem()) {
            selection = DatabaseUtils.concatenateWhere(selection, target.getIdColumnName() + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{parameters.getUri().getLastPathSegment()});
        }
        return db.update(target.getTableName(), parameters.getValues(), selection, selectionArgs);
    }

    public int onDelete(T helper, SQLiteDatabase db, MatcherPattern target, OperationParameters.DeleteParameters parameters) {
        String selection = parameters.getSelection();
        String[] selectionArgs = parameters.getSelectionArgs();
        if (target.isItem()) {
            selection = DatabaseUtils.concatenateWhere(selection, target.getIdColumnName() + " = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{parameters.getUri().getLastPathSegment()});
        }
        return db.delete(target.getTableName(), selection, selectionArgs);
    }
}
