/*
 * AsyncTask that uploads one image file. doInBackground runs uploadInBackground on a worker
 * thread, and onPostExecute hands its string result to the subclass's handleResult on the main
 * thread. The upload gets the bytes from readImage, builds an OkHttp multipart form from params
 * and those bytes, and sends it with the shared client from HttpClientProvider. Failures never
 * throw out of the task; they come back as strings that start with "error" and a number, and
 * handleResult has to tell them apart from a server body.
 */
package com.cydeno.flipsi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.cydeno.flipsi.network.HttpClientProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one image as a multipart POST: the params as form fields and the image as the part
 * "file" under fileName. An image larger than maxSize bytes is sent as a smaller JPEG. The result
 * is the response body, or an "error NNN: ..." text as PostTask gives.
 */
public abstract class ImageUploader extends AsyncTask<Void, Void, String> {

    private static final MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpeg");

    private final String url;
    private final File file;
    private final String fileName;
    private final Map<String, String> params;
    /**
     * Byte limit for the uploaded image; a file at or under it is sent unchanged.
     */
    private final int maxSize;

    public ImageUploader(String url, File file, String fileName, Map<String, String> params, int maxSize) {
        this.url = url;
        this.file = file;
        this.fileName = fileName;
        this.params = params;
        this.maxSize = maxSize;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return uploadInBackground(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected abstract void handleResult(String result);

    /**
     * Runs on the worker thread and blocks there during the network call.
     */
    protected String uploadInBackground(Void... voids) {
        byte[] image;
        try {
            image = readImage();
        } catch (IOException e) {
            e.printStackTrace();
            // 109 marks a read failure, 110 an image that cannot be decoded, 101 an empty body,
            // 102 a status other than 200 and 103 a failed call.
            return "error 109: " + e.getMessage();
        }
        if (image == null) {
            return "error 110: image can not be read. " + file;
        }

        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // params must not be null; an empty map sends only the file part, and the form fields come
        // before the file part.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.addFormDataPart(param.getKey(), param.getValue());
        }
        body.addFormDataPart("file", fileName, RequestBody.create(JPEG_MEDIA_TYPE, image));
        Request request = new Request.Builder()
                .url(url)
                .post(body.build())
                .build();

        LogUtils.log("ImageUploader upload " + request.toString());
        try {
            // execute blocks until the response arrives or the call fails with IOException.
            Response response = HttpClientProvider.getClient().newCall(request).execute();
            try {
                // Only 200 counts as success, so other 2xx codes also give error 102.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    return result.isEmpty() ? "error 101: resultString is NULL or Empty. " + request.toString() : result;
                }
                return "error 102: " + response.code() + ". " + request.toString();
            } finally {
                // The response is closed in finally, so its connection is released on every path
                // after the body has been read into a string.
                response.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "error 103: " + e.toString() + ". " + request.toString();
        }
    }

    /**
     * The file's bytes, or, when it is larger than maxSize, the image re-encoded as JPEG at half
     * the size each round until it fits. Null when it cannot be decoded.
     */
    private byte[] readImage() throws IOException {
        // E.g. a 300 KB file with maxSize 500000 is read whole and sent as it is.
        if (file.length() <= maxSize) {
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                // read may return fewer bytes than asked for, so the loop goes on until the array
                // is full or the stream ends early, which leaves the remaining bytes zero.
                while (read < data.length) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } finally {
                in.close();
            }
            return data;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size starts at 1 and doubles before the first decode, so the first attempt
        // already has half the width and height, a quarter of the pixels.
        options.inSampleSize = 1;
        while (true) {
            options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The quality stays at 90 in every round; only the pixel size shrinks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            int width = bitmap.getWidth();
            bitmap.recycle();
            // A width of 1 ends the loop once no further halving is possible, and that JPEG is
            // returned even if it is still over maxSize. E.g. a photo 4000 pixels wide is tried at
            // 2000, 1000, 500 and so on.
            if (out.size() <= maxSize || width <= 1) {
                return out.toByteArray();
            }
        }
    }
}
