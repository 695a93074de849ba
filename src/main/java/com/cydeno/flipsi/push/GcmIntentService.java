/*
 * Turns an incoming push message's Bundle extras into a notification. onHandleIntent sorts the
 * message by type: send-error and deleted types go to showSystemNotification through the shared
 * messageText field, while data messages that carry a "code" key go through getMessageFromBundle
 * and buildMessage into a Message that showNotification hands to NotificationController once the
 * sender is loaded through DialogRepository. buildMessage stores the parsed code in a field that
 * onHandleIntent reads afterwards to decide whether to end the process.
 */
package com.cydeno.flipsi.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.core.DialogRepository;
import com.cydeno.flipsi.core.NetworkManager;
import com.cydeno.flipsi.core.NotificationController;
import com.cydeno.flipsi.core.PreferenceUtils;
import com.cydeno.flipsi.util.Logger;
import com.cydeno.flipsi.network.flipsnetwork.NetworkIds;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.screen.MainActivity;

import java.util.ArrayList;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    /**
     * Looked up again on each showSystemNotification call rather than in onCreate.
     */
    private NotificationManager notificationManager;
    /**
     * Set by onHandleIntent just before showSystemNotification reads it; for data messages it is
     * also set, but showNotification never reads it.
     */
    private String messageText;
    /**
     * Assigned only in buildMessage and read back in onHandleIntent; because the service instance
     * can handle several intents, it keeps its last value when buildMessage is skipped.
     */
    private int code;

    public GcmIntentService() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("GcmIntentService onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The returned type string selects the branch below.
        String messageType = gcm.getMessageType(intent);

        Logger.log("GcmIntentService onHandleIntent... " + messageType);

        // With empty extras, the only step left is releasing the wake lock.
        if (!extras.isEmpty()) {

            Logger.log("GcmIntentService onHandleIntent222... " + extras.toString());

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                messageText = "Send error: " + extras.toString();
                showSystemNotification();
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                messageText = "Deleted messages on server: " + extras.toString();
                showSystemNotification();
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && extras.containsKey("code")) {

                // Only data messages with a "code" key reach this branch.
                messageText = "Received: " + extras.toString();
                // This call must run before the check below, because buildMessage is what assigns
                // the code field.
                showNotification(getMessageFromBundle(extras));
                Logger.log("GcmIntentService Received: " + extras.toString());

                // 126: this device has been blocked
                if (code == 126) {
                    // Close the application
                    System.runFinalizersOnExit(true);
                    // The process ends here, so the completeWakefulIntent call below is not
                    // reached for code 126.
                    System.exit(0);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private Message getMessageFromBundle(Bundle bundle) {
        Message msg = null;
        // A collapse_key of "msg" yields null, so showNotification does nothing and the code field
        // is left untouched.
        if (!bundle.getString("collapse_key").equals("msg")) {
            msg = buildMessage(bundle);
        }
        return msg;
    }

    private Message buildMessage(Bundle bundle) {
        String text = null;
        String fromId = null;
        int networkID = 0;
        String messageId = null;
        String dialogId = null;
        Message mes = new Message();
        // A non-numeric code makes Integer.valueOf throw. A value outside the three cases leaves
        // every field null or 0 and produces a Message with a null body. For 125 or 126, networkID
        // stays 0, which later makes showNotification skip the network checks and the user lookup.
        code = Integer.valueOf(bundle.getString("code"));
        switch (code) {
            case 120: {
                networkID = NetworkIds.fromName(bundle.getString("sn"));
                messageId = bundle.getString("msg_id");
                text = bundle.getString("message");
                fromId = bundle.getString("uid");
                dialogId = bundle.getString("from");
                String contentType = bundle.getString("attach");
                // An "attach" value of "2" with message "hi" gives "hi\n" followed by the photo
                // label. With an empty message, only the label is kept. A value such as "7" maps
                // to null, so the text is unchanged.
                String attachName = contentType != null ? getAttachTypeName(contentType) : null;
                if (attachName != null) {
                    text = !text.isEmpty() ? text.concat("\n") : text;
                    text = text.concat(attachName);
                }
                break;
            }
            case 125: {
                text = getString(R.string.attention_new_device);
                break;
            }
            case 126: {
                text = getString(R.string.attention_device_blocked);
                break;
            }
        }
        mes.setId(messageId);
        mes.setNetworkId(networkID);
        mes.setBody(text);
        mes.setFromId(fromId);
        mes.setDialogId(dialogId);
        // The current time is stored in seconds, not milliseconds.
        mes.setCreateTime(System.currentTimeMillis() / 1000L);
        return mes;
    }

    private String getAttachTypeName(String contentType) {
        String type = null;
        // A non-numeric contentType makes Integer.valueOf throw; numbers outside 0 to 4 return
        // null.
        switch (Integer.valueOf(contentType)) {
            case 0:
                type = getString(R.string.attach_type_unknown);
                break;
            case 1:
                type = getString(R.string.attach_type_url);
                break;
            case 2:
                type = getString(R.string.attach_type_photo);
                break;
            case 3:
                type = getString(R.string.attach_type_audio);
                break;
            case 4:
                type = getString(R.string.attach_type_video);
                break;
            default:
                break;
        }
        return type;
    }

    private void showNotification(Message mes) {
        if (mes != null) {
            final NetworkManager networkManager = NetworkManager.getInstance(getApplicationContext());
            int sn = mes.getNetworkId();
            Logger.log("GcmIntentService showNotification1 "+sn);
            // When sn is 0, both checks are bypassed. Otherwise the network must be enabled and
            // push must be on in the preferences.
            if ((sn == 0 || networkManager.isNetworkEnabled(sn)) && (sn == 0 || PreferenceUtils.isPushEnabled(getApplicationContext()))) {
                final NotificationController notificationController = NotificationController.getInstance(getApplicationContext());
                // The id returned here is captured by the callback below, so the notification is
                // shown under the same id.
                final int notificationId = notificationController.addMessage(mes);
                // For sn 0 the message is added to the controller, but nothing here asks it to
                // show a notification.
                if (sn != 0) {
                    DialogRepository dialogRepository = DialogRepository.forNetwork(sn, getApplicationContext());
                    final Message message = mes;
                    ArrayList<String> userIdsList = new ArrayList<String>();
                    userIdsList.add(message.getFromId());
                    Logger.log("GcmIntentService showNotification2 "+message.getFromId()+ " "+notificationId);
                    // The lookup result arrives through the callback; only the first user is used,
                    // and a null or empty list shows nothing.
                    dialogRepository.loadUsers(userIdsList, true, new DialogRepository.UsersCallback() {

                        @Override
                        public void onUsersLoaded(ArrayList<User> users) {
                            Logger.log("GcmIntentService showNotification3 ");
                            if (users != null && users.size() > 0) {
                                Logger.log("GcmIntentService showNotification4 ");
                                User user = users.get(0);
                                notificationController.showNotification(user, notificationId, message.isGroupChat());
                            }
                        }
                    });
                }
            }
        }
    }

    private void showSystemNotification() {
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and flags 0 are used, so the intent always just opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.pref_push_notif))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageText))
                        .setContentText(messageText);

        mBuilder.setContentIntent(contentIntent);
        // The fixed id 1 makes each system notification replace the one shown before it.
        notificationManager.notify(1, mBuilder.build());
    }

}
