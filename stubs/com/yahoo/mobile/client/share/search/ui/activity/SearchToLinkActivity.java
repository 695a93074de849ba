// Stand-in for the Yahoo search SDK's SearchToLinkActivity (com.yahoo.mobile.client.share.search),
// which no registry serves.
package com.yahoo.mobile.client.share.search.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydeno.stub.server.FlipsServer;
import com.yahoo.mobile.client.share.search.data.filters.ImageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Image search over the images that the server stand-in (FlipsServer) serves from its files
 * folder: it shows those whose file names contain the query (all of them for no query), and a tap
 * returns the picked one as RESULT_OK with a "share_bundle" of its http address on that server
 * (FlipsServer.fileUrl). With no matching image it returns
 * RESULT_CANCELED with "share_error_code" and "share_error_message". Image preview and copyright
 * message are not offered.
 */
public class SearchToLinkActivity extends Activity {
    private static final String EXTRA_QUERY = "search_query";
    private static final int THUMBNAIL_SIZE = 256;

    public enum ShareActivityError {
        NO_RESULTS
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra(EXTRA_QUERY);
        final ArrayList<File> images = findImages(query);
        if (images.isEmpty()) {
            setResult(RESULT_CANCELED, new Intent()
                    .putExtra("share_error_code", ShareActivityError.NO_RESULTS)
                    .putExtra("share_error_message", "No images found for " + query));
            finish();
            return;
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ArrayAdapter<File>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                image.setAdjustViewBounds(true);
                image.setImageBitmap(decodeThumbnail(getItem(position)));
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnImage(images.get(position));
            }
        });
        setContentView(grid);
    }

    private ArrayList<File> findImages(String query) {
        ArrayList<File> images = new ArrayList<>();
        File[] files = new File(FlipsServer.FILES_DIR).listFiles();
        if (files == null) {
            return images;
        }
        String match = query != null ? query.toLowerCase(Locale.ROOT) : "";
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).contains(match) && isImage(file)) {
                images.add(file);
            }
        }
        return images;
    }

    private static boolean isImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE && options.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private void returnImage(File file) {
        String name = file.getName();
        String url = FlipsServer.fileUrl(name);
        Bundle share = new Bundle();
        share.putString("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        share.putString("description", name);
        share.putString("short_url", url);
        share.putString("source_url", url);
        share.putString("full_url", url);
        share.putString("thumbnail_url", url);
        setResult(RESULT_OK, new Intent().putExtra("share_bundle", share));
        finish();
    }

    public static class IntentBuilder {
        private String query;

        /**
         * Images are the only kind searched; the filter's options do not change the result.
         */
        public void addImageVertical(ImageFilter filter) {
        }

        public void setQueryString(String query) {
            this.query = query;
        }

        public void setImagePreviewEnabled(boolean enabled) {
        }

        public void showCopyrightMessage(boolean show) {
        }

        public Intent buildIntent(Context context) {
            return new Intent(context, SearchToLinkActivity.class).putExtra(EXTRA_QUERY, query);
        }
    }
}
