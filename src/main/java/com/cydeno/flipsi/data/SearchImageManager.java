/*
 * Lets a fragment pick an image through the Yahoo search SDK and hands the result back as a Photo.
 * search() stores the listener and the save flag, then launches the SDK's search activity with
 * request code 124; the host fragment must forward its onActivityResult to this class. A picked
 * image is either delivered with its URLs only, or first downloaded to external storage and
 * delivered with its file and size. A cancel or a failed download delivers null, and detach()
 * drops the fragment and listener so later results reach nobody.
 */
package com.cydeno.flipsi.data;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.utils.ImageUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.simple.BigBinaryRequest;
import com.yahoo.mobile.client.share.search.data.filters.ImageFilter;
import com.yahoo.mobile.client.share.search.settings.SearchSDKSettings;
import com.yahoo.mobile.client.share.search.ui.activity.SearchToLinkActivity;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.InputStream;

public class SearchImageManager {

    public interface ImageSelectionListener {
        void onImageSelected(Photo photo);
    }

    /**
     * Static, so the SDK settings are set up once per process rather than once per manager.
     */
    private static boolean sdkInitialized;
    private Fragment fragment;
    private ImageSelectionListener callback;
    private boolean saveToFile;

    public SearchImageManager(Fragment fragment) {
        this.fragment = fragment;
        if (!sdkInitialized) {
            SearchSDKSettings.Builder settings = new SearchSDKSettings.Builder("YOUR_YAHOO_APP_ID")
                    .setSearchSuggestEnabled(false).setDeveloperMode(false);
            SearchSDKSettings.initializeSearchSDKSettings(settings);
            sdkInitialized = true;
        }
    }

    /**
     * Overwrites any earlier listener and save flag, so only the latest search receives a result.
     */
    public void search(String query, boolean saveToFile, ImageSelectionListener listener) {
        this.callback = listener;
        this.saveToFile = saveToFile;
        SearchToLinkActivity.IntentBuilder intentBuilder = new SearchToLinkActivity.IntentBuilder();
        ImageFilter filter = new ImageFilter();
        // Limits results to medium-sized images. A null or empty query opens the search without a
        // preset query.
        filter.size = "medium";
        intentBuilder.addImageVertical(filter);
        if(query!=null && !query.isEmpty()) intentBuilder.setQueryString(query);
        intentBuilder.setImagePreviewEnabled(false);
        intentBuilder.showCopyrightMessage(false);
        Intent i = intentBuilder.buildIntent(fragment.getActivity());
        // Started from the fragment so the result arrives in the fragment's onActivityResult,
        // which must pass it on here.
        fragment.startActivityForResult(i, 124);
    }

    public void onActivityResult(int requestCode, int result, Intent data) {
        // Other request codes are ignored, and result codes other than OK and CANCELED deliver
        // nothing.
        if (requestCode == 124) {
            final Photo photo;
            if (result == Activity.RESULT_OK) {
                Bundle shareActivityBundle = data.getBundleExtra("share_bundle");
                final String title = shareActivityBundle.getString("title");
                LogUtils.log("SearchImageManager onActivityResult title=" + title);
                String description = shareActivityBundle.getString("description");
                LogUtils.log("SearchImageManager onActivityResult description=" + description);
                String shortUrl = shareActivityBundle.getString("short_url");
                LogUtils.log("SearchImageManager onActivityResult shortUrl=" + shortUrl);
                String sourceUrl = shareActivityBundle.getString("source_url");
                LogUtils.log("SearchImageManager onActivityResult source_url=" + sourceUrl);
                String fullUrl = shareActivityBundle.getString("full_url");
                LogUtils.log("SearchImageManager onActivityResult full_url=" + fullUrl);
                String thumbUrl = shareActivityBundle.getString("thumbnail_url");
                LogUtils.log("SearchImageManager onActivityResult thumb_url=" + thumbUrl);
                // Only the full and thumbnail URLs go into the Photo; the other fields are just
                // logged.
                photo = new Photo();
                photo.setImage_m(fullUrl);
                photo.setImage_s(thumbUrl);
                deliverPhoto(photo);
            } else if (result == Activity.RESULT_CANCELED) {
                // The SDK may cancel with an error code and message, which are logged. Either way
                // the listener gets null.
                if (data != null && data.hasExtra("share_error_code")) {
                    SearchToLinkActivity.ShareActivityError errorCode =
                            (SearchToLinkActivity.ShareActivityError) data.getExtras().get("share_error_code");
                    String errorMessage = data.getStringExtra("share_error_message");
                    LogUtils.log("SearchImageManager onActivityResult errorCode=" + errorCode + " errorMessage=" + errorMessage);
                }
                notifyCallback(null);
            }
        }
    }

    private void deliverPhoto(Photo photo) {
        // The saveToFile flag set in search() decides whether the URLs are delivered now or after
        // a download.
        if(saveToFile) downloadAndDeliver(photo);
        else notifyCallback(photo);
    }

    private void downloadAndDeliver(final Photo photo) {
        String imageUrl = photo.getImage_m();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Flipsi");
        if (!dir.exists()) dir.mkdir();

        // The extension comes from the URL's last path segment, so .../pic.jpg gives jpg. At
        // 1234567 ms the file becomes search_1234.jpg in the Flipsi folder.
        String ext = FilenameUtils.getExtension(imageUrl);
        File file = new File(dir.getAbsolutePath() + File.separator + "search_" + System.currentTimeMillis() / 1000 + "." + ext);
        // The request writes to this file, and its cache file is read back on success.
        final BigBinaryRequest request = new BigBinaryRequest(imageUrl, file);

        // Runs through the app-wide ContentRepository, so the listener methods run after this
        // method has returned.
        ContentRepository.getInstance(fragment.getActivity().getApplicationContext()).execute(request,
                new RequestListener<InputStream>() {
                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        notifyCallback(null);
                    }

                    @Override
                    public void onRequestSuccess(InputStream inputStream) {
                        // The array is read as width at index 0 and height at index 1.
                        int[] sizes = ImageUtils.getImageSize(request.getCacheFile().getAbsolutePath());
                        photo.setWidth(sizes[0]);
                        photo.setHeight(sizes[1]);
                        photo.setAttachFile(request.getCacheFile());
                        notifyCallback(photo);
                    }

                });
    }

    private void notifyCallback(Photo photo) {
        // Null after detach() or before search(), in which case the result is dropped.
        if(callback!=null) callback.onImageSelected(photo);
    }

    public void detach() {
        this.fragment = null;
        this.callback = null;
    }
}
