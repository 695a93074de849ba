/*
 * Content provider backed by the RoboSpice ORMLite persistence layer. It supplies the base class
 * with the entity classes to expose, the SQLite file name and the schema version. The insert,
 * update, delete and query callbacks each write a log line and then hand their arguments unchanged
 * to the superclass, so their results are the base class's results. Batch operations go straight
 * to the superclass without logging.
 */
package com.cydeno.flipsi.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Audio;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Video;
import com.cydeno.flipsi.utils.LogUtils;
import com.octo.android.robospice.persistence.ormlite.RoboSpiceContentProvider;
import com.octo.android.robospice.persistence.ormlite.RoboSpiceDatabaseHelper;
import com.tojc.ormlite.android.framework.MatcherPattern;
import com.tojc.ormlite.android.framework.OperationParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlipsContentProvider extends RoboSpiceContentProvider {

  /**
   * Returns thirteen classes: three network result wrappers and ten model types. Arrays.asList
   * gives a fixed-size list, so callers cannot add to or remove from it.
   */
  @Override
  public List<Class<?>> getExposedClasses() {
    LogUtils.log("FlipsContentProvider getExposedClasses");
    return Arrays
      .asList(MessageResult.class, DialogResult.class, AlbumResult.class, Dialog.class, Message.class, User.class, Attachment.class, Photo.class,
        Audio.class, Video.class, Album.class, Content.class, Product.class);
  }

  @Override
  public String getDatabaseName() {
    LogUtils.log("FlipsContentProvider getDatabaseName");
    // Names the SQLite file on the device. A different name opens a different file, and data in
    // the old file would no longer be read.
    return "flipsi_db63.sqlite";
  }

  @Override
  public int getDatabaseVersion() {
    LogUtils.log("FlipsContentProvider getDatabaseVersion");
    // Schema version for the base helper. For an SQLiteOpenHelper-based helper, a value above the
    // stored version runs the upgrade path on existing installs.
    return 19;
  }

  @Override
  public boolean onCreate() {
    LogUtils.log("FlipsContentProvider onCreate");
    // Passes on the superclass result, which tells Android whether the provider loaded.
    return super.onCreate();
  }

  @Override
  public int onUpdate(RoboSpiceDatabaseHelper roboSpiceDatabaseHelper, SQLiteDatabase sqLiteDatabase, MatcherPattern matcherPattern,
        OperationParameters.UpdateParameters updateParameters) {
    LogUtils.log("FlipsContentProvider onUpdate");
    // Adds only logging. The row count comes from the base implementation, and the same holds for
    // the insert, delete and query overrides below.
    return super.onUpdate(roboSpiceDatabaseHelper, sqLiteDatabase, matcherPattern, updateParameters);
  }

  @Override
  public Uri onInsert(RoboSpiceDatabaseHelper roboSpiceDatabaseHelper, SQLiteDatabase sqLiteDatabase, MatcherPattern matcherPattern,
        OperationParameters.InsertParameters insertParameters) {
    LogUtils.log("FlipsContentProvider onInsert");
    return super.onInsert(roboSpiceDatabaseHelper, sqLiteDatabase, matcherPattern, insertParameters);
  }

  @Override
  public int onDelete(RoboSpiceDatabaseHelper roboSpiceDatabaseHelper, SQLiteDatabase sqLiteDatabase, MatcherPattern matcherPattern,
        OperationParameters.DeleteParameters deleteParameters) {
    LogUtils.log("FlipsContentProvider onDelete");
    return super.onDelete(roboSpiceDatabaseHelper, sqLiteDatabase, matcherPattern, deleteParameters);
  }

  @Override
  public Cursor onQuery(RoboSpiceDatabaseHelper roboSpiceDatabaseHelper, SQLiteDatabase sqLiteDatabase, MatcherPattern matcherPattern,
        OperationParameters.QueryParameters queryParameters) {
    LogUtils.log("FlipsContentProvider onQuery");
    return super.onQuery(roboSpiceDatabaseHelper, sqLiteDatabase, matcherPattern, queryParameters);
  }

  @Override
  public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
    return super.applyBatch(operations);
  }
}
