/*
 * Starts downloads of purchased packets that are not yet installed. A single instance, bound to
 * the first Activity passed in, reads the ids to skip from the shared "flips_pref" file. It asks
 * FlipsApi for each missing packet's download parameters and queues the packet with
 * PacketDownloader.
 */
package com.cydeno.flipsi.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.flipsi.utils.PacketDownloader;

import java.util.ArrayList;

public class StoreManager {

    private static StoreManager instance;
    private FlipsApi network;
    private Activity activity;

    private StoreManager(Activity act) {
        network = FlipsApi.getInstance(act.getApplicationContext());
        activity = act;
    }

    /**
     * Later calls with a different Activity still get the instance that holds the first one.
     */
    public static StoreManager getInstance(Activity act) {
        if (instance == null) instance = new StoreManager(act);
        return instance;
    }

    public void loadPackets(ArrayList<Bought> boughtlist) {
        LogUtils.log("StoreManager loadPacket1 " + boughtlist.size());
        // Same file as AppPrefs.getPrefs, read directly. This class only reads pref_load_packet
        // and never writes it.
        SharedPreferences prefs = activity.getSharedPreferences("flips_pref", Context.MODE_PRIVATE);
        String prefIdString = prefs.getString("pref_load_packet", null);
        LogUtils.log("StoreManager loadPacket2 " + prefIdString);

        ArrayList<Integer> preIds = new ArrayList<>();
        // Id 6 is always skipped, whatever is stored.
        preIds.add(6);
        if(prefIdString!=null) {
            String[] idsArr = prefIdString.split(",");
            // For example, "3,4" makes the skip list [6, 3, 4], so a bought packet with id 5 is
            // downloaded and ids 3, 4 and 6 are not.
            for (int i = 0; i < idsArr.length; i++) {
                preIds.add(Integer.valueOf(idsArr[i]));
            }
        }

        for (Bought bought : boughtlist) {
            if (!preIds.contains(bought.getId())) {
                // Download parameters are set before enqueueing because installPacket passes the
                // Bought on as it is.
                bought.setDownloadParams(network.buildPacketRequest(bought.getId()));
                installPacket(bought);
            }
        }
    }

    private void installPacket(Bought bought) {
        PacketDownloader.enqueue(bought, activity);
    }
}
