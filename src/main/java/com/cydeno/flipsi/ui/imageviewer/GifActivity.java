/*
 * Downloads a GIF from the "gifUrl" intent extra with the system DownloadManager into the app's
 * external files directory and shows it once the download finishes. A receiver registered in
 * onCreate handles download-complete broadcasts by looking up the stored download id. On success
 * it opens the local file, decodes it as an animated GifDrawable and replaces the whole content
 * view with a GifImageView sized to the screen width minus 32dp. onDestroy unregisters the
 * receiver.
 */
package com.cydeno.flipsi.ui.imageviewer;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.leakcanary.RefWatcher;

import java.io.FileDescriptor;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifActivity extends Activity {

    private DownloadManager downloadManager;
    /**
     * Set by startDownload; the receiver queries DownloadManager by this id rather than by the id
     * carried in the broadcast.
     */
    private long downloadId;
    private int screenWidth;
    private BroadcastReceiver downloadReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        final String gifUrl = getIntent().getStringExtra("gifUrl");

        // Registered before the download is queued, so the completion broadcast cannot arrive
        // before anyone is listening.
        registerReceiver(downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.log("GifActivity onReceive1 ");
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(GifActivity.this.downloadId);
                    Cursor cursor = downloadManager.query(query);
                    // With no matching row nothing is shown; the cursor is closed in either case.
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Only a successful download replaces the layout; any other status leaves
                        // the initial layout.
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            LogUtils.log("GifActivity onReceive2 " + uriString);
                            Uri uri = Uri.parse(uriString);

                            try {
                                ParcelFileDescriptor parcelFileDescriptor =
                                        context.getContentResolver().openFileDescriptor(uri, "r");
                                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                GifDrawable gifDrawable = new GifDrawable(fileDescriptor);
                                // E.g. a 1080 px screen at density 3 gives 1080 - 96 = 984 px; a
                                // 500x250 GIF then gets h = 250 * 984 / 500 = 492, keeping its
                                // aspect ratio.
                                int w = (int) (screenWidth - DisplayUtils.dpToPx(32.0f, getApplicationContext()));
                                int h = (int) ((float) (gifDrawable.getIntrinsicHeight() * w) / gifDrawable.getIntrinsicWidth());


                                GifImageView gifImageView = new GifImageView(context);
                                gifImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT));

                                gifImageView.setMinimumWidth(w);
                                gifImageView.setMinimumHeight(h);
                                // Replaces the whole activity_gif layout with the single GIF view.
                                setContentView(gifImageView);
                                gifImageView.setImageDrawable(gifDrawable);

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cursor.close();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        startDownload(gifUrl);

    }

    private void startDownload(String url) {
        LogUtils.log("GifActivity loadFile " + url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Every GIF is downloaded under the same file name in the app's external files directory.
        request.setDestinationInExternalFilesDir(GifActivity.this, null, "flipsi_gif.gif");
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue starts the download asynchronously and returns the id the receiver filters on.
        downloadId = downloadManager.enqueue(request);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must match the registration in onCreate, or the receiver would leak past this activity.
        unregisterReceiver(downloadReceiver);
        RefWatcher refWatcher = FlipsApp.getRefWatcher(this);
        if (refWatcher != null)
            refWatcher.watch(this);
    }
}
