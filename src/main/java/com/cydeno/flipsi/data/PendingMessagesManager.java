/*
 * Stores outgoing messages that failed to send as PendingMessage rows in the database and resends
 * them one at a time. addMessageToPending saves a row and, unless a resend pass is already
 * running, starts one either when connectivity returns or after a fixed delay. Each pass loads the
 * first row whose network is not blocked and sends it through DialogSource. On success it rewrites
 * the cached message, dialog and attachments to the server ids; on failure it either retries,
 * blocking that network for the rest of the pass, or marks the message as errored. Each of these
 * outcomes then loads the next row, and the resending flag stays true until nothing is left to
 * send. Database work runs in AsyncTasks, while the flag, the blocked set and the receiver are
 * handled in main-thread callbacks.
 */
package com.cydeno.flipsi.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.cydeno.flipsi.database.FlipsDatabaseHelper;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.PendingMessage;
import com.cydeno.flipsi.provider.ProviderContract;
import com.cydeno.flipsi.reciever.ConnectivityChangeReceiver;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class PendingMessagesManager {

	/**
	 * NO_CONNECTION makes the first pass wait for connectivity; ERROR makes it wait for
	 * resendDelay.
	 */
	public enum SendError {
		NO_CONNECTION, ERROR
	}

	private static PendingMessagesManager instance;

	/**
	 * Delay in milliseconds (10 seconds) before a timed retry.
	 */
	private static long resendDelay = 10000;

	/**
	 * True while a pass is running, so no second send chain starts; it is cleared only when a
	 * query finds no row and no network is blocked.
	 */
	private boolean resending;

	private Context context;

	/**
	 * Networks that got a retryable error in the current pass; their rows are excluded from the
	 * query so other networks' messages go first.
	 */
	private HashSet<Integer> blockedNetworkIds = new HashSet<Integer>();

	/**
	 * Receiver registered while waiting for connectivity; stopConnectionListener unregisters this
	 * same object.
	 */
	private ConnectivityChangeReceiver connectionReceiver;

	public PendingMessagesManager(Context context) {
		this.context = context;
	}

	public static PendingMessagesManager getInstance(Context context) {
		if (instance == null) {
			instance = new PendingMessagesManager(context);
		}
		return instance;
	}

	/**
	 * No-op while a pass is already running.
	 */
	public void startResending() {
		if (!resending) {
			resending = true;
			resendPendingMessages();
		}
	}

	public void addMessageToPending(final Message message,
			final SendError error) {
		LogUtils.log("PendingMessagesManager addMessageToPending " + error);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					PendingMessage pending = new PendingMessage(message, error);
					FlipsiWebSManager manager = FlipsiWebSManager
							.getInstance(context);
					FlipsDatabaseHelper dbHelper = manager.getDbHelper();

					// Creating the table lazily lets the first save and the first query work on a
					// database that lacks it.
					TableUtils.createTableIfNotExists(
							dbHelper.getConnectionSource(),
							PendingMessage.class);
					Dao<PendingMessage, Integer> pendingDao = dbHelper
							.getDao(PendingMessage.class);
					pendingDao.createOrUpdate(pending);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onSaved(result);
			}

			// Runs on the main thread after the save; if a pass is already running the new row is
			// left for that pass to pick up.
			protected void onSaved(Void result) {
				if (!resending) {
					resending = true;
					switch (error) {
					case NO_CONNECTION:
						startConnectionListener();
						break;
					case ERROR:
						scheduleResend();
						break;
					}
				}
			};
		}.execute();
	}

	/**
	 * new Handler() binds to the calling thread's looper; the callers here are main-thread
	 * callbacks. When the delay ends it resends if a network is available, otherwise it waits for
	 * a connection.
	 */
	protected void scheduleResend() {
		LogUtils.log("PendingMessagesManager startTimerToResend. WAIT "
				+ resendDelay);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppUtils.isNetworkAvailable(context))
					resendPendingMessages();
				else
					startConnectionListener();
			}
		}, resendDelay);
	}

	private void startConnectionListener() {
		LogUtils.log("PendingMessagesManager startConnectionListener ");
		// The receiver unregisters itself on the first connected event before resending, so one
		// registration starts at most one pass.
		connectionReceiver = new ConnectivityChangeReceiver() {

			@Override
			public void onConnectionChanged(boolean connected) {
				LogUtils.log("PendingMessagesManager onConnectionChanged "
						+ connected);
				if (connected) {
					stopConnectionListener();
					resendPendingMessages();
				}
			}
		};
		context.registerReceiver(connectionReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
	}

	protected void resendPendingMessages() {
		LogUtils.log("PendingMessagesManager resendPendingMessages");

		new AsyncTask<Void, Void, PendingMessage>() {

			@Override
			protected PendingMessage doInBackground(Void... params) {
				PendingMessage pending = null;
				try {
					FlipsiWebSManager manager = FlipsiWebSManager
							.getInstance(context);
					FlipsDatabaseHelper dbHelper = manager.getDbHelper();

					TableUtils.createTableIfNotExists(
							dbHelper.getConnectionSource(),
							PendingMessage.class);
					Dao<PendingMessage, Integer> pendingDao = dbHelper
							.getDao(PendingMessage.class);

					QueryBuilder<PendingMessage, Integer> builder = pendingDao
							.queryBuilder();

					// Example: after network 3 gets a retryable error, the query becomes WHERE
					// network_id NOT IN (3).
					if (blockedNetworkIds.size() > 0) {
						builder.where().notIn("network_id", blockedNetworkIds);
					}

					pending = builder.queryForFirst();
					// Rows whose message can no longer be loaded are deleted and the next row
					// fetched, so they cannot stall the queue.
					while (pending != null && pending.getMessage() == null) {
						pendingDao.delete(pending);
						pending = builder.queryForFirst();
					}
				} catch (SQLException e) {
					e.printStackTrace();
					// A database error is treated as an empty queue.
					pending = null;
				}
				return pending;
			}

			@Override
			protected void onPostExecute(PendingMessage result) {
				onPendingLoaded(result);
			}

			// Three outcomes: send the row found; if only blocked rows remain, unblock them all
			// and retry after the delay; otherwise end the pass.
			protected void onPendingLoaded(PendingMessage result) {
				if (result != null) {
					sendPendingMessage(result);
				} else if (blockedNetworkIds.size() > 0) {
					blockedNetworkIds.clear();
					scheduleResend();
				} else {
					resending = false;
					LogUtils.log("PendingMessagesManager NO PENDING MESSAGES");
				}
			};
		}.execute();
	}

	/**
	 * The send callbacks decide what happens to the row, and each path below ends by loading the
	 * next one.
	 */
	private void sendPendingMessage(final PendingMessage pendingMessage) {
		final Message message = pendingMessage.getMessage();
		Collection<Attachment> attachs = message.getAttachs();
		if (attachs != null && attachs.size() > 0) {
			message.setAttachs(new ArrayList<Attachment>(attachs));
		}
		LogUtils.log("PendingMessagesManager sendPendingMessage "
				+ pendingMessage.getTryCount());
		LogUtils.log("PendingMessagesManager sendPendingMessage "
				+ pendingMessage.getReason());
		LogUtils.log("PendingMessagesManager sendPendingMessage "
				+ message.getBody());
		// DialogSource is chosen by the message's network, so each network uses its own send
		// request.
		DialogSource.create(message.getNetworkId(), context).sendMessage(
				message, new RequestCallback<MessageSendResult>() {

					@Override
					public void onRequestSuccess(MessageSendResult result) {
						handleSuccess(result);
					}

					// The cache is rewritten first; deleting the row then starts the next load.
					public void handleSuccess(MessageSendResult result) {
						LogUtils.log("PendingMessagesManager onRequestSuccess ");
						updateMessageInCache(message, result);
						deletePendingMessage(pendingMessage);
					}

					@Override
					public void onRequestFailure(ServiceException exception) {
						LogUtils.log("PendingMessagesManager onRequestFailure "
								+ exception);

						// The failure message is parsed as JSON with an integer "code"; a syntax
						// error leaves code 0, which falls to the default and marks the message
						// failed. Example: {"code":303} leads to a retry.
						int code = 0;
						try {
							JsonParser parser = new JsonParser();
							JsonObject json = parser
									.parse(exception.getMessage()).getAsJsonObject();
							JsonElement codeElem = json.get("code");
							code = codeElem.getAsInt();
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
						// Only the listed codes are retried; every other code gives up on the
						// message.
						switch (code) {
						case 116:
						case 117:
						case 119:
						case 303:
						case 306:
						case 307:
						case 310:
						case 3002:
						case 3020:
							retrySending(pendingMessage);
							break;
						default:
							markMessageFailed(pendingMessage);
							break;
						}

					}
				});
	}

	/**
	 * Sets the cached message's state to STATE_ERROR, broadcasts it with unchanged ids, and then
	 * removes the pending row, which continues the pass.
	 */
	private void markMessageFailed(final PendingMessage pendingMessage) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Message message = pendingMessage.getMessage();

					FlipsiWebSManager manager = FlipsiWebSManager
							.getInstance(context);
					FlipsDatabaseHelper dbHelper = manager.getDbHelper();
					Dao<Message, Integer> msgDao = dbHelper
							.getDao(Message.class);

					UpdateBuilder<Message, Integer> msgUpdate = msgDao
							.updateBuilder();
					msgUpdate.updateColumnValue("state", Message.STATE_ERROR);
					msgUpdate.where().eq("mid", message.getId())
							.and().eq("network_id",
									message.getNetworkId());
					msgUpdate.update();

					// Old and new ids are passed the same because the message never received
					// server ids.
					sendUpdateBroadcast(message.getId(), message.getId(),
							message.getDialogId(), message.getDialogId(),
							Message.STATE_ERROR);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				deletePendingMessage(pendingMessage);
			}

		}.execute();
	}

	/**
	 * When the delete completes, the next pending row is loaded.
	 */
	protected void deletePendingMessage(final PendingMessage pendingMessage) {
		LogUtils.log("PendingMessagesManager deletePendingMessage ");
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int deleted = 0;
				try {
					FlipsiWebSManager manager = FlipsiWebSManager
							.getInstance(context);
					FlipsDatabaseHelper dbHelper = manager.getDbHelper();
					Dao<PendingMessage, Integer> pendingDao = dbHelper
							.getDao(PendingMessage.class);

					pendingDao.delete(pendingMessage);
					deleted = pendingDao.delete(pendingMessage);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return deleted;
			}

			@Override
			protected void onPostExecute(Integer result) {
				resendPendingMessages();
			}

		}.execute();
	}

	/**
	 * Blocks the network for the rest of this pass and saves the raised try count. Example: a row
	 * at tryCount 13 becomes 14 and is saved again; at 14 it becomes 15 and is marked failed.
	 */
	protected void retrySending(final PendingMessage pendingMessage) {
		blockedNetworkIds.add(pendingMessage.getNetworkId());

		pendingMessage.setTryCount(pendingMessage.getTryCount() + 1);
		LogUtils.log("PendingMessagesManager trySendAgain "
				+ pendingMessage.getTryCount());
		if (pendingMessage.getTryCount() < 15) {
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(Void... params) {
					int res = 0;
					try {
						FlipsiWebSManager manager = FlipsiWebSManager
								.getInstance(context);
						FlipsDatabaseHelper dbHelper = manager.getDbHelper();
						Dao<PendingMessage, Integer> pendingDao = dbHelper
								.getDao(PendingMessage.class);
						pendingDao.createOrUpdate(pendingMessage);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					return res;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					resendPendingMessages();
				}

			}.execute();
		} else {
			markMessageFailed(pendingMessage);
		}
	}

	/**
	 * Moves the locally stored message onto the message and dialog ids returned by the server and
	 * marks it delivered.
	 */
	protected void updateMessageInCache(final Message message,
			final MessageSendResult result) {
		LogUtils.log("PendingMessagesManager updateMessageInCache1 ");
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String oldMsgId = message.getId();
					String newMsgId = result.getMessageId();
					String oldDialogId = message.getDialogId();
					String newDialogId = result.getDialogId();
					// The message object itself is updated first, so the attachments saved below
					// point to the new id.
					message.setId(newMsgId);
					message.setDialogId(newDialogId);
					message.setState(Message.STATE_DELIVERED);

					int networkId = message.getNetworkId();
					FlipsiWebSManager manager = FlipsiWebSManager
							.getInstance(context);
					Dao<Message, Integer> msgDao = manager.getDbHelper()
							.getDao(Message.class);
					Dao<MessageResult, Integer> dialogDao = manager
							.getDbHelper().getDao(MessageResult.class);
					Dao<Dialog, Integer> messageDao = manager.getDbHelper()
							.getDao(Dialog.class);

					// Both lookups decide the path: if no row has the server id yet, the local row
					// is renamed; if one exists, attachments go to it and the local row is
					// deleted.
					Message savedNewMsg = msgDao.queryBuilder().where()
							.eq("mid", newMsgId).and()
							.eq("network_id", networkId).queryForFirst();

					Message savedOldMsg = msgDao.queryBuilder().where()
							.eq("mid", oldMsgId).and()
							.eq("network_id", networkId).queryForFirst();
					if (savedNewMsg == null) {

						UpdateBuilder<Message, Integer> msgUpdate = msgDao
								.updateBuilder();
						msgUpdate.updateColumnValue("mid", newMsgId);
						msgUpdate.updateColumnValue("whith_id",
								newDialogId);
						msgUpdate.updateColumnValue("state",
								message.getState());
						msgUpdate.where().eq("mid", oldMsgId).and()
								.eq("network_id", networkId);
						int updated = msgUpdate.update();

						// Only dialog ids starting with "user" are renamed, both in the Dialog
						// table and in the whith_id column of MessageResult rows.
						if (oldDialogId.startsWith("user")) {
							UpdateBuilder<Dialog, Integer> dialogUpdate = messageDao
									.updateBuilder();
							dialogUpdate.updateColumnValue("did",
									newDialogId);
							dialogUpdate.where()
									.eq("did", oldDialogId).and()
									.eq("network_id", networkId);
							dialogUpdate.update();

							UpdateBuilder<MessageResult, Integer> dialogUpdateMsg = dialogDao
									.updateBuilder();
							dialogUpdateMsg.updateColumnValue(
									"whith_id", newDialogId);
							dialogUpdateMsg.where()
									.eq("whith_id", oldDialogId)
									.and()
									.eq("network_id", networkId);
							dialogUpdateMsg.update();
						}

						// The old row's saved attachments are deleted before the current ones are
						// written, so the old attachment rows do not stay behind.
						if (savedOldMsg != null) {
							Collection<Attachment> savedAttachs = savedOldMsg
									.getAttachs();
							if (savedAttachs != null && savedAttachs.size() > 0) {
								Dao<Attachment, String> attDao = manager
										.getDbHelper().getDao(Attachment.class);
								attDao.delete(savedAttachs);
							}
						}

						Collection<Attachment> newAttachs = message.getAttachs();

						if (newAttachs != null && newAttachs.size() > 0) {
							Dao<Attachment, String> attDao = manager
									.getDbHelper().getDao(Attachment.class);
							for (Attachment newAtch : newAttachs) {
								// sticker attachments are keyed by sticker id and message id
								if (newAtch.getType() == Attachment.TYPE_FLIPSI_STICKER) {
									newAtch.setAttId(newAtch.getSticker()
											.getSid() + "_" + message.getId());
								}
								LogUtils.log("PendingMessagesManager updateMessageInCache21 "
										+ newAtch.getAttId());
								// Links each attachment to the message, which now carries the
								// server id.
								newAtch.setMessage(message);
								attDao.createOrUpdate(newAtch);
							}
						}
						LogUtils.log("PendingMessagesManager updateMessageInCache22 "
								+ updated);
					} else {

						Collection<Attachment> newAttachs = message.getAttachs();

						if (newAttachs != null && newAttachs.size() > 0) {
							Dao<Attachment, String> attDao = manager
									.getDbHelper().getDao(Attachment.class);
							for (Attachment newAtch : newAttachs) {
								// The sticker key uses the new message id, for example sticker
								// "s5" on message "m9" gives "s5_m9".
								if (newAtch.getType() == Attachment.TYPE_FLIPSI_STICKER) {
									newAtch.setAttId(newAtch.getSticker()
											.getSid() + "_" + message.getId());
								}
								LogUtils.log("PendingMessagesManager updateMessageInCache31 "
										+ newAtch.getAttId());
								// Attached to the row already stored under the server id, since
								// the local row is deleted next.
								newAtch.setMessage(savedNewMsg);
								attDao.createOrUpdate(newAtch);
							}
						}
						DeleteBuilder<Message, Integer> msgDelete = msgDao
								.deleteBuilder();
						msgDelete.where().eq("mid", oldMsgId).and()
								.eq("network_id", networkId);
						int deleted = msgDelete.delete();

						// Here the temporary "user" dialog and its MessageResult rows are deleted
						// rather than renamed, since the message now belongs to the server's
						// dialog.
						if (oldDialogId.startsWith("user")) {
							DeleteBuilder<Dialog, Integer> messageDelete = messageDao
									.deleteBuilder();
							messageDelete.where()
									.eq("did", oldDialogId).and()
									.eq("network_id", networkId);
							messageDelete.delete();

							DeleteBuilder<MessageResult, Integer> dialogDeleteMsg = dialogDao
									.deleteBuilder();
							dialogDeleteMsg.where()
									.eq("whith_id", oldDialogId)
									.and()
									.eq("network_id", networkId);
							dialogDeleteMsg.delete();
						}
						LogUtils.log("PendingMessagesManager updateMessageInCache32 "
								+ deleted);
					}

					// Carries both id pairs so open screens can replace the temporary ids with the
					// server ones.
					sendUpdateBroadcast(newMsgId, oldMsgId, oldDialogId,
							newDialogId, Message.STATE_DELIVERED);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				onUpdated(result);
			}

			// Runs on the main thread after the database work and notifies observers of the
			// MessageResult content URI with "#" appended.
			protected void onUpdated(Void result) {
				Uri notificationUri = ProviderContract.MessageResult.CONTENT_URI.buildUpon()
						.appendPath("#").build();
				context.getContentResolver().notifyChange(notificationUri, null);
			}

		}.execute();
	}

	/**
	 * Local broadcast with action "send_pending_message"; the same extras are used for delivered
	 * and failed messages.
	 */
	private void sendUpdateBroadcast(String newMsgId, String oldMsgId,
			String oldDialogId, String newDialogId, int state) {
		Intent intent = new Intent("send_pending_message");
		intent.putExtra("newMessageId", newMsgId);
		intent.putExtra("oldMessageId", oldMsgId);
		intent.putExtra("oldDialogId", oldDialogId);
		intent.putExtra("newDialogId", newDialogId);
		intent.putExtra("state", state);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void stopConnectionListener() {
		LogUtils.log("PendingMessagesManager stopConnectionListener");
		// Called only from the connection receiver itself, after it was registered by
		// startConnectionListener.
		context.unregisterReceiver(connectionReceiver);
	}
}
