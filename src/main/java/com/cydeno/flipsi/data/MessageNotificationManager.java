/*
 * Builds and posts the status-bar notification for an incoming message, then refreshes it with the
 * sender's name and avatar. showNotification shows either the message text or a count of new
 * messages, depending on a preference. It cancels every earlier notification and posts the new one
 * under a rising id that is saved in AppPrefs, and it keeps the built Notification in a map.
 * updateUserInfo takes the id returned by showNotification, loads the avatar off the main thread
 * and reposts through the shared builder, but only while no newer notification has replaced that
 * one. clearNotifications empties the map and resets the counter.
 */
package com.cydeno.flipsi.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.IntentUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.Iterator;

/**
 * Class responsible for message notification creation.
 * 
 */

public class MessageNotificationManager {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static MessageNotificationManager instance;

	/**
	 * Static and replaced on every later getInstance call, so builders and resource lookups use
	 * whichever context was passed most recently.
	 */
	private static Context appContext;

	private NotificationManager notificationManager;

	/**
	 * Shared between showNotification and the avatar task, so the repost in showIcon starts from
	 * the settings of the latest built notification.
	 */
	private NotificationCompat.Builder builder;

	/**
	 * Notifications posted since the last clear, keyed by their id; updateUserInfo reads an entry
	 * back to copy its ticker text and content intent.
	 */
	private SparseArray<Notification> notifications;

	/**
	 * Id the next notification gets; it also counts notifications shown since the last clear,
	 * which the summary text uses.
	 */
	private int notificationCount = 0;

	private MessageNotificationManager(Context context) {
		appContext = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = new SparseArray<Notification>();
		// Restored from AppPrefs so numbering resumes across process restarts instead of starting
		// again at 0.
		notificationCount = AppPrefs.getLastNotifId(context);
	}

	/**
	 * Only the first call constructs the manager; later calls just swap in the new context.
	 */
	public static MessageNotificationManager getInstance(Context context) {
		if (instance == null)
			instance = new MessageNotificationManager(context);
		else
			appContext = context;
		return instance;
	}

	/**
	 * Returns the posted id when message details are enabled, otherwise -1, so the caller knows
	 * whether there is a per-sender notification to enrich.
	 */
	public int showNotification(Message message) {
		builder = new NotificationCompat.Builder(appContext)
				.setSmallIcon(R.drawable.ic_statusbar).setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(appContext.getString(R.string.app_name))
				.setDefaults(Notification.DEFAULT_LIGHTS);

		String notifMessage;
		Intent notificationIntent;

		boolean detailsEnabled = AppPrefs.isMsgDetailsEnabled(appContext);

		LogUtils.log("NotificationsManager createInfoNotification1 "
				+ detailsEnabled);

		if (detailsEnabled) {
			notifMessage = message.getBody();
			// With an empty body, the text becomes the type name of the first attachment, or of
			// TYPE_UNKNOWN when the attachment collection is empty.
			if (TextUtils.isEmpty(notifMessage) && message.getAttachs() != null) {
				Attachment attachment = null;
				Iterator<Attachment> iterator = message.getAttachs()
						.iterator();
				if (iterator.hasNext()) {
					attachment = iterator.next();
				}
				notifMessage = Attachment.getAttachTypeString(attachment == null ? Attachment.TYPE_UNKNOWN
						: attachment.getType(), appContext);
			}
			notificationIntent = IntentUtils.createNotificationIntent(
					message.getDialogId(), message.isGroupChat(), message
							.getNetworkId(), appContext);
		} else {
			// Example: two notifications already posted since the last clear gives
			// notificationCount 2, so the text is the plural string for 3 new messages.
			int newCount = notificationCount + 1;
			LogUtils.log("NotificationsManager createInfoNotification2 "
					+ newCount);
			notifMessage = appContext.getResources().getQuantityString(
					R.plurals.new_messages, newCount,
					newCount);
			notificationIntent = IntentUtils.createMainIntent(appContext);
		}

		builder.setTicker(notifMessage);
		android.support.v4.app.NotificationCompat.BigTextStyle bigTextStyle = new android.support.v4.app.NotificationCompat.BigTextStyle()
				.bigText(notifMessage);
		builder.setStyle(bigTextStyle);
		builder.setContentText(notifMessage);

		// Request code 0 plus FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, whose extras are replaced by the newest intent.
		builder.setContentIntent(PendingIntent.getActivity(appContext, 0,
				notificationIntent, PendingIntent.FLAG_ONE_SHOT
						| PendingIntent.FLAG_UPDATE_CURRENT));
		if (AppPrefs.isMsgSoundEnabled(appContext)) {
			builder.setSound(Uri.parse("android.resource://"
					+ appContext.getPackageName()
					+ "/"
					+ R.raw.im_incoming));
		}
		// A one-element zero array gives a pattern with no vibration, overriding any default.
		builder.setVibrate(AppPrefs.isMsgVibroEnabled(appContext) ? FeedbackManager.VIBRATION_PATTERN
				: new long[1]);

		Notification notif = builder.build();

		// Cancelling first keeps a single notification on screen even though each post uses a new
		// id.
		notificationManager.cancelAll();
		notificationManager.notify(notificationCount, notif);

		// Kept so updateUserInfo can check the notification is still the latest and reuse its text
		// and intent.
		notifications.put(notificationCount, notif);
		notificationCount++;
		// Persisted after the increment, so a restart continues from the next unused id.
		AppPrefs.setLastNotifId(notificationCount, appContext);

		return detailsEnabled ? notificationCount - 1 : -1;
	}

	/**
	 * Does nothing unless notificationId is the most recently posted id and its Notification is
	 * still stored.
	 */
	public void updateUserInfo(final User user, final int notificationId,
			final boolean lastOrEmpty) {
		LogUtils.log("NotificationsManager setUserInfo1 " + notificationId
				+ " " + notificationCount);
		if (notificationId == notificationCount - 1) {
			LogUtils.log("NotificationsManager setUserInfo2 ");
			final Notification notification = notifications.get(notificationId);
			if (notification != null) {
				LogUtils.log("NotificationsManager setUserInfo3 "
						+ user.getPhotoUrl());

				new AsyncTask<Void, Void, Bitmap>() {

					// Picasso's get() blocks while loading, which is why the load runs in
					// doInBackground; a null photo URL falls back to the bundled avatar drawable.
					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bmp = null;
						try {
							int iconSize = appContext.getResources()
									.getDimensionPixelSize(
											R.dimen.notif_large_icon_size);
							Picasso picasso = Picasso.with(appContext);
							RequestCreator rCreator;
							if (user.getPhotoUrl() != null) {
								rCreator = picasso.load(user.getPhotoUrl());
							} else {
								rCreator = picasso.load(R.drawable.ava);
							}
							rCreator.resize(iconSize, iconSize).centerCrop();
							// On IOException bmp stays null and the notification is reposted
							// without a large icon.
							bmp = rCreator.get();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return bmp;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						showIcon(result);
					}

					protected void showIcon(Bitmap bmp) {
						// Checked again after the load, because a newer showNotification or a
						// clearNotifications may have run meanwhile; the identity check catches a
						// different notification stored under the same id after a reset.
						if (notificationId != notificationCount - 1
								|| notifications.get(notificationId) != notification)
							return;
						LogUtils.log("NotificationsManager setUserInfo4 ");
						if (bmp != null)
							builder.setLargeIcon(bmp);

						// Sound and vibration are cleared so the refreshed notification replaces
						// the earlier one silently under the same id.
						builder.setSmallIcon(R.drawable.ic_statusbar)
								.setContentTitle(user.getName())
								.setContentText(notification.tickerText)
								.setContentIntent(notification.contentIntent)
								.setSound(null).setVibrate(null);

						notificationManager.notify(notificationId,
								builder.build());
					}

				}.execute();
			}
		}
	}

	/**
	 * Resetting the count to 0 also restarts the summary text at one new message and is saved so
	 * the reset survives restarts.
	 */
	public void clearNotifications() {
		notificationManager.cancelAll();
		notifications.clear();
		notificationCount = 0;
		AppPrefs.setLastNotifId(notificationCount, appContext);
	}

}
