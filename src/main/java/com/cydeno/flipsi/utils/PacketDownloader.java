/*
 * Downloads purchased packets as zip archives, one at a time, into the app's files/packets/<id>
 * directory, unpacks them, and registers their contents. doInBackground streams the archive to
 * temp.zip, unzip extracts it and records where manifest.json landed, and parseManifest reads that
 * manifest to save stickers and update the product row through the app's ORMLite helper. The
 * static activeBought and pendingQueue serialise work: enqueue starts a task only when none is
 * active, and onPostExecute starts the next queued packet. A successful download also appends the
 * packet id to a comma-separated list in shared preferences.
 */
package com.cydeno.flipsi.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.HttpClientProvider;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.objects.Sticker;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PacketDownloader extends AsyncTask<Bought, Integer, String> {
    /**
     * Non-null from the moment a task is started until it finishes or is cancelled; shared across
     * all instances.
     */
    private static Bought activeBought;
    /**
     * Keyed by Bought id, so queuing the same id twice keeps one entry; the next packet is picked
     * in HashMap iteration order, not in queue order.
     */
    private static HashMap<Integer, Bought> pendingQueue = new HashMap<Integer, Bought>();

    private Activity activity;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * Set by unzip when an entry named manifest.json is written; when no such entry exists,
     * manifest parsing is skipped.
     */
    private String manifestPath;

    /**
     * Instances are created only by enqueue, which also sets activeBought before execution.
     */
    private PacketDownloader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing if the activity is finishing; AsyncTask.execute must be called on the UI
     * thread.
     */
    public static void enqueue(Bought bought, Activity activity) {
        if (!activity.isFinishing()) {
            if(activeBought == null) {
                activeBought = bought;
                PacketDownloader downloader = new PacketDownloader(activity);
                downloader.execute(bought);
            } else {
                 pendingQueue.put(bought.getId(), bought);
            }
        }
    }

    @Override
    protected String doInBackground(Bought... sticker) {
        InputStream input;
        FileOutputStream fileOutput;

        Bought target = sticker[0];
        String[] downloadParams = target.getDownloadParams();

        OkHttpClient client = HttpClientProvider.getClient();
        input = null;
        fileOutput = null;

        // Each packet gets its own directory named after its Bought id.
        String pathToDir = activity.getFilesDir().getAbsolutePath() + File.separator + "packets" + File.separator + target.getId();
        try {
            Request request = new Request.Builder()
                    .url(downloadParams[0]+"?"+downloadParams[1])
                    .build();
            Response response = client.newCall(request).execute();

            int responseCode = response.code();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A 400 is returned as the bare code "400" so onPostExecute can recognise it;
                // other codes become a readable message.
                if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    return String.valueOf(responseCode);
                }

                return "Server returned HTTP " + responseCode + " " + response.message();
            }

            ResponseBody body = response.body();
            long fileLength = body.contentLength();
            input = body.byteStream();

            File packetDir = new File(pathToDir);
            if(!packetDir.exists()) {
                packetDir.mkdirs();
            }
            fileOutput = new FileOutputStream(pathToDir + File.separator + "temp.zip");
            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Cancellation is checked once per 4096-byte chunk; returning null here leads
                // AsyncTask to call onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                fileOutput.write(data, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        } finally {
            // Both streams are closed even after an early return or an exception.
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        // Only reached once the full archive is on disk; the archive is deleted by unzip when
        // extraction succeeds.
        if (!unzip(pathToDir, "temp.zip")) {
            return "UnZipError";
        }

        if (manifestPath != null) {
            if (!parseManifest(manifestPath)) {
                return "ManifestParseError";
            }
        }

        return null;
    }

    /**
     * Reads the manifest as JSON, requiring package.type, package.base_path and package.id; any
     * exception makes it return false, so doInBackground reports "ManifestParseError".
     */
    private boolean parseManifest(String manifestPath) {
        LogUtils.log("PacketDownloader parseManifest "+manifestPath);
        boolean result = true;
        try {
            JsonReader reader = new JsonReader(new FileReader(manifestPath));
            JsonParser parser = new JsonParser();
            JsonObject resultElement = parser.parse(reader).getAsJsonObject();

            LogUtils.log("PacketDownloader parseManifest2 "+resultElement.toString());
            JsonObject jsonPackage = resultElement.getAsJsonObject("package");
            String type = jsonPackage.get("type").getAsString();
            String pathToData = jsonPackage.get("base_path").getAsString();
            int pid = jsonPackage.get("id").getAsInt();
            // The data folder is the manifest's folder plus base_path, e.g.
            // ".../packets/7/manifest.json" with base_path "data" gives ".../packets/7/data/".
            String fullPathToData = manifestPath.replaceAll("manifest.json", "") + pathToData + File.separator;
            Product product = new Product();
            product.setPid(pid);
            // Only sticker packets store child records and tab icons; every type is still marked
            // loaded below.
            if (type.equals("sticker")) {
                parseStickersAndStore(resultElement, pid, fullPathToData);
                String tabIconPathAct = fullPathToData + resultElement.getAsJsonObject("stickers_icon_active").get("file").getAsString();
                String tabIconPathInact = fullPathToData + resultElement.getAsJsonObject("stickers_icon_inactive").get("file").getAsString();
                product.setTabIconAct(tabIconPathAct);
                product.setTabIconInact(tabIconPathInact);
            }
            product.setLoaded(true);
            updateProductRecord(product);
        } catch (FileNotFoundException e) {
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds one Sticker per manifest entry with network id -1, the packet id as a string, and an
     * image path under rootPath, then saves them all synchronously after making sure the table
     * exists.
     */
    private void parseStickersAndStore(JsonObject root, int pid, String rootPath) throws Exception{
        LogUtils.log("PacketDownloader parseStickersAndStore "+pid+" "+rootPath);
        JsonArray jsonStickers = root.getAsJsonArray("stickers");
        ArrayList<Sticker> stickers = new ArrayList<Sticker>();
        for (JsonElement element : jsonStickers) {
            JsonObject s = element.getAsJsonObject();
            com.cydeno.flipsi.objects.Sticker sticker = new Sticker();
            sticker.setSid(s.get("id").getAsString());
            sticker.setNetworkId(-1);
            sticker.setProductId(String.valueOf(pid));
            sticker.setWidth(s.get("width").getAsInt());
            sticker.setHeight(s.get("height").getAsInt());
            sticker.setImage_file(rootPath + s.get("file").getAsString());
            stickers.add(sticker);
        }
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(activity);
        TableUtils.createTableIfNotExists(manager.getDbHelper().getConnectionSource(), Sticker.class);
        manager.saveObjectsSync(stickers, Sticker.class);
    }

    /**
     * Updates only the product row whose pid matches; tab icon columns are written only when set,
     * so non-sticker packets leave existing icons untouched.
     */
    private void updateProductRecord(Product product) throws Exception{
        LogUtils.log("PacketDownloader updateProduct1 "+product.getPid());
        LogUtils.log("PacketDownloader updateProduct2 "+product.getTabIconAct());
        LogUtils.log("PacketDownloader updateProduct3 "+product.getTabIconInact());
        UpdateBuilder builder = FlipsiWebSManager.getInstance(activity).getDbHelper().getDao(Product.class).updateBuilder();
        builder.updateColumnValue("is_loaded", product.isLoaded());
        LogUtils.log("PacketDownloader updateProduct "+product.getTabIconAct());
        if(product.getTabIconAct() != null) {
            builder.updateColumnValue("tab_icon_act", product.getTabIconAct());
        }
        if(product.getTabIconInact() != null) {
            builder.updateColumnValue("tab_icon_inact", product.getTabIconInact());
        }
        builder.where().eq("pid", product.getPid());
        LogUtils.log("PacketDownloader updateProduct3 "+builder.update());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created on the UI thread, so unzip can post dialog changes to it from the background
        // thread.
        handler = new Handler();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.download) + " " + activeBought.getName() + "...");
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Cancelling the dialog cancels the task with interruption, which stops the download loop
        // at its next chunk.
        progressDialog.setCancelable(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PacketDownloader.this.cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        activeBought = null;
        pendingQueue.clear();
        Toast.makeText(activity, activity.getString(R.string.download_canceled), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The dialog stays indeterminate until the first percentage arrives.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        LogUtils.log("PacketDownloader onPostExecute "+result);
        if (result != null) {
            if (result.equals("400")) {
                saveLoadedPacket();
            }
            Toast.makeText(activity, "Download error: " + result, Toast.LENGTH_LONG).show();
        } else {
            saveLoadedPacket();
            Toast.makeText(activity, "File downloaded", Toast.LENGTH_SHORT).show();
        }
        // The packet that just ran stays in pendingQueue while it runs when it was started from
        // the queue, so it is removed here.
        pendingQueue.remove(activeBought.getId());
        activeBought = null;
        progressDialog.dismiss();
        if (!pendingQueue.isEmpty()) {
            Set<Map.Entry<Integer, Bought>> entries = pendingQueue.entrySet();
            Iterator<Map.Entry<Integer, Bought>> iterator = entries.iterator();
            if (iterator.hasNext()) {
                // enqueue starts the next packet with the same activity, since activeBought is now
                // null.
                enqueue(iterator.next().getValue(), activity);
            }
        } else {
            clearState();
        }
    }

    /**
     * References are dropped only when no more work remains, because a queued packet reuses this
     * activity.
     */
    private void clearState() {
        progressDialog = null;
        handler = null;
        activity = null;
    }

    /**
     * Extracts every entry of the archive into pathToDir and deletes the archive afterwards;
     * returns false on any IO error, leaving already-written files in place.
     */
    private boolean unzip(final String pathToDir, String zipFileName) {
        boolean result = false;
        // Runs on the background thread, so the dialog text is changed through the UI-thread
        // handler.
        handler.post(new Runnable() {
            public void run() {
                progressDialog.setMessage(activity.getString(R.string.unzip));
            }
        });
        try {
            File zipFile = new File(pathToDir + File.separator + zipFileName);
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();
                String fileToWrite = pathToDir + File.separator + fileName;
                // skip entries that would resolve outside the target directory
                if (!new File(fileToWrite).getCanonicalPath().startsWith(new File(pathToDir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (ze.isDirectory()) {
                    File fmd = new File(fileToWrite);
                    fmd.mkdirs();
                    continue;
                }
                // Any entry whose path contains "manifest.json", nested or not, is taken, and the
                // last such entry wins.
                if (fileName.contains("manifest.json")) {
                    manifestPath = fileToWrite;
                }
                // Parent folders are created because file entries can come before their directory
                // entries.
                new File(fileToWrite).getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(fileToWrite);

                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }
            zis.close();
            zipFile.delete();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appends the active id to the "pref_load_packet" list, e.g. "3,7" becomes "3,7,9"; repeated
     * ids are not checked, and commit writes synchronously.
     */
    private void saveLoadedPacket() {
        SharedPreferences prefs = activity.getSharedPreferences("flips_pref", Activity.MODE_PRIVATE);
        String strLoadedIds = prefs.getString("pref_load_packet", null);

        if (strLoadedIds != null) {
            strLoadedIds += "," + activeBought.getId();
        } else {
            strLoadedIds = String.valueOf(activeBought.getId());
        }

        prefs.edit().putString("pref_load_packet", strLoadedIds).commit();
    }

}
