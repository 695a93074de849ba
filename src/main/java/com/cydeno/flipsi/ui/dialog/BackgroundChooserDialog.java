/*
 * Shows a grid of background images for the user to pick, gathered from bundled assets and from
 * downloaded packets, with an extra "add" entry last. show builds a fresh Dialog each time,
 * attaches an adapter over the shared backgrounds list and starts loadBackgrounds. That method
 * scans storage on a worker thread and posts the finished list back to the thread that called
 * show. Clicks go to the listener set beforehand, so setOnItemClickListener must be called before
 * show to take effect. dismiss needs a prior show, since the dialog is only created there.
 */
package com.cydeno.flipsi.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Background;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class BackgroundChooserDialog {

    private Context context;
    private Dialog dialog;

    private AdapterView.OnItemClickListener onItemClickListener;

    private ArrayAdapter<Background> adapter;

    /**
     * Backing list for the adapter; it is changed only through adapter.clear and addAll on the
     * posting thread, never from the worker thread.
     */
    private ArrayList<Background> backgrounds = new ArrayList<Background>();

    public BackgroundChooserDialog(Context context){
        this.context = context;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void show() {
        buildDialog();
        dialog.show();
    }

    private void buildDialog() {
        dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bg_chose_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Every icon is squared to this pixel size, except the add icon, which uses 30 percent of
        // it.
        final int iconHeight = context.getResources().getDimensionPixelSize(R.dimen.background_dialog_item_height);

        GridView list = (GridView) dialog.findViewById(R.id.lvList);
        adapter = new ArrayAdapter<Background>(context, R.layout.bg_chose_item, backgrounds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is inflated anew; convertView is not reused.
                View row = LayoutInflater.from(context).inflate(R.layout.bg_chose_item, parent, false);
                ImageView icon = (ImageView)row.findViewById(R.id.imageView1);

                final Background item = backgrounds.get(position);


                Picasso picasso = Picasso.with(getContext());

                int folderType = item.getFolderType();

                String path = item.getPath();

                // 1: bundled asset, 2: downloaded packet, -1: "add" item
                RequestCreator creator = null;
                if(folderType == 1)
                {
                    // Bundled backgrounds are loaded through the android_asset file URI, since
                    // assets have no filesystem path.
                    creator = picasso.load("file:///android_asset/"+path);
                    creator.resize(iconHeight, iconHeight).centerCrop();
                }
                else if(folderType == 2)
                {
                    creator = picasso.load(new File(path));
                    creator.resize(iconHeight, iconHeight).centerCrop();
                }
                else if (folderType == -1) {
                    creator = picasso.load(R.drawable.add_ico);
                    // With an item height of 100 px the add icon is resized to 30 by 30 and
                    // centered inside without cropping.
                    creator.resize((int) (iconHeight * 0.3f), (int) (iconHeight * 0.3f)).centerInside();
                }

                creator.into(icon);

                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(onItemClickListener);

        // Loading starts only after the adapter exists, because the posted update writes into it.
        loadBackgrounds();
    }

    private void loadBackgrounds() {
        // Created on the calling thread so the posted Runnable runs there; show must therefore be
        // called from a thread with a Looper, normally the main thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Background> list = new ArrayList<Background>();
                try {
                    String[] files = context.getAssets().list("backgrounds");
                    for (String file : files) {
                        // Each asset folder is expected to hold a jpg named after itself, e.g.
                        // backgrounds/x gives backgrounds/x/x.jpg; the file's existence is not
                        // checked.
                        String path = "backgrounds" + File.separator + file;
                        list.add(new Background(path + File.separator + file + ".jpg",1));
                    }

                    File packetsDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "packets");

                    // list returns null when the packets directory is missing, and the check below
                    // covers that case.
                    String[] gameIds = packetsDir.list();
                    if (gameIds != null) {
                        for (String gameId : gameIds) {

                            File dir = new File(packetsDir.getAbsolutePath() + File.separator + gameId);
                            String[] inside = dir.list();

                            // A packet counts only if one of its entries is "backgrounds", and
                            // only the first folder inside that is used, e.g.
                            // packets/g/backgrounds/b/b.jpg.
                            if(inside != null && Arrays.asList(inside).contains("backgrounds")) {

                                File backgrDir = new File(dir.getAbsolutePath() + File.separator + "backgrounds");
                                String[] backgrounds = backgrDir.list();

                                if (backgrounds != null && backgrounds.length > 0) {
                                    String path = backgrDir.getAbsolutePath() + File.separator + backgrounds[0] + File.separator + backgrounds[0] + ".jpg";
                                    list.add(new Background(path,2));
                                }
                            }
                        }
                    }

                } catch (IOException e) {
                    // An IOException from listing assets skips the rest of the scan, including
                    // packets, but the add item is still appended below.
                    e.printStackTrace();
                }

                // The add entry has no path and type -1, and is always placed last.
                list.add(new Background(null, -1));

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first replaces any earlier content instead of appending to it.
                        adapter.clear();
                        adapter.addAll(list);
                    }
                });
            }
        }).start();
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
