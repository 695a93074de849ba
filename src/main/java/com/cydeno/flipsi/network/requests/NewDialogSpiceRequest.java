/*
 * Sends a message through DialogSource and returns the first Dialog that the send callback
 * reports, also saving it to the local database. loadDialog blocks the RoboSpice worker in two
 * places. It first polls until the DialogSource knows the user's id, then waits on a one-slot
 * queue until the callback delivers a dialog. This turns the callback-based sendMessageWithFiles
 * into a synchronous result for RoboSpice.
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.listener.DialogsCallback;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.utils.LogUtils;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class NewDialogSpiceRequest extends SpiceRequest {
    private final Context appContext;

    private Message message;
    private DialogSource dialogSource;

    public NewDialogSpiceRequest(Message message, Context context) {
        super(Dialog.class);
        this.appContext = context;
        this.message = message;
        dialogSource = DialogSource.create(message.getNetworkId(), context);
    }

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return loadDialog();
    }

    public Dialog loadDialog() throws Exception {
        LogUtils.log("NewDialogsSpiceRequest loadDataFromNetwork1");
        Dialog dialog = null;
        // If DialogSource.create returned null, nothing is sent and null is returned.
        if (dialogSource != null) {
            LogUtils.log("NewDialogsSpiceRequest loadDataFromNetwork2");
            // wait until the dialog source is ready
            while (dialogSource.getMyUid() == null) {
                Thread.sleep(1000L);
            }
            LogUtils.log("NewDialogsSpiceRequest loadDataFromNetwork3");
            // Capacity one suffices because each callback enqueues only list.get(0). An empty list
            // throws there, and a second callback arriving before take has emptied the slot makes
            // add throw IllegalStateException.
            final BlockingQueue<Dialog> queue = new ArrayBlockingQueue<Dialog>(1);
            dialogSource.sendMessageWithFiles(message, null, new DialogsCallback() {
                @Override
                public void onDialogsLoaded(List<Dialog> list) {
                    LogUtils.log("NewDialogsSpiceRequest loadDataFromNetwork4");
                    queue.add(list.get(0));
                }
            });
            // Blocks until the callback has run. If it never runs, this thread waits with no
            // timeout.
            dialog = queue.take();
            LogUtils.log("NewDialogsSpiceRequest loadDataFromNetwork5");
            if (dialog != null) {
                LogUtils.log("NewDialogsSpiceRequest loadDataFromNetwork6");
                FlipsiWebSManager.getInstance(appContext.getApplicationContext()).getDbHelper().createOrUpdateInDatabase(dialog, Dialog.class);
            }
        }
        return dialog;
    }

}
