/*
 * Runs a singleton that binds the FlipsiWebSService through WebServiceManager and serves the app's
 * local ORMLite cache of dialogs, messages, albums, users, VIPs and stickers. Most public methods
 * run one query or update off the main thread in an AsyncTask or plain Thread. They hand the
 * result back through a Handler.Callback, RequestCallback or listener, usually in the what or obj
 * of an android.os.Message. The dialog and album readers can also block their worker on a
 * CountDownLatch while a network request fetches the next page, and then re-read the cache. Every
 * database access goes through the one FlipsDatabaseHelper created with the instance. The account
 * and message calls at the end forward to the bound service and retry after a delay when it is not
 * bound yet, so callers obtain the instance through getInstance and call setReadyListener or
 * startService first.
 */
package com.cydeno.flipsi.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;

import com.cydeno.flipsi.database.FlipsDatabaseHelper;
import com.cydeno.flipsi.database.dao.DialogDao;
import com.cydeno.flipsi.database.dao.MessageDao;
import com.cydeno.flipsi.database.dao.MessageResultDao;
import com.cydeno.flipsi.database.dao.PhotoDao;
import com.cydeno.flipsi.database.dao.VipDao;
import com.cydeno.flipsi.network.requests.AlbumsRequest;
import com.cydeno.flipsi.network.requests.DialogsRequest;
import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.objects.Vip;
import com.cydeno.flipsi.provider.ProviderContract;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.messagebarlib.SmileBarFragment;
import com.cydeno.messagebarlib.stickers.Sticker;
import com.cydeno.messagebarlib.stickers.StickerFragment;
import com.cydeno.messagebarlib.stickers.StickerPack;
import com.cydeno.robowebs.WebServiceManager;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.persistence.ormlite.CacheEntry;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Extends WebServiceManager, so execute(request, cacheKey, ..., callback), start and getService
 * come from the base class. This class adds the cache readers and writers and the forwarding to
 * the service.
 */
public class FlipsiWebSManager extends WebServiceManager {
    public static boolean debugEnabled = false;

    /**
     * Created lazily by getInstance and kept for the life of the process, together with the
     * Context it was first given.
     */
    private static FlipsiWebSManager instance;
    /**
     * One helper serves every DAO lookup below. The constructor creates it, so it exists before
     * any cache call can run.
     */
    private FlipsDatabaseHelper dbHelper;
    private Context context;
    /**
     * Set by setReadyListener and read on the main thread inside the runnable that onServiceBound
     * posts.
     */
    private OnServiceReadyListener readyListener;
    /**
     * Handler on the main looper that cleanupTask uses to reschedule itself.
     */
    private Handler handler;

    /**
     * Private, so getInstance is the only way to build one. Passing FlipsiWebSService.class tells
     * the base which service to bind on start.
     */
    private FlipsiWebSManager(Context context) {
        super(FlipsiWebSService.class);
        dbHelper = new FlipsDatabaseHelper(context);
        this.context = context;
        // Using getMainLooper ties this handler to the UI thread, whichever thread first calls
        // getInstance.
        handler = new Handler(context.getMainLooper());
    }
    /**
     * Once posted to handler, this runs every 60000 ms. Each run dumps logcat on a fresh thread,
     * which keeps that work off the main thread, and then reposts itself. Removing the callback
     * from handler is the only way to end the cycle.
     */
    Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.dumpLogcat();
                }
            }).start();
            handler.postDelayed(this, 60000);
        }
    };

    /**
     * Synchronized, so two threads cannot both see null and build two helpers. Later calls return
     * the first instance and ignore their own context argument.
     */
    public static synchronized FlipsiWebSManager getInstance(Context context) {
        if (instance == null)
            instance = new FlipsiWebSManager(context);
        return instance;
    }

    /**
     * Starts binding before it stores the listener. When this is called on the main thread, the
     * listener is in place before onServiceBound's posted runnable runs, because that runnable
     * also waits for the main thread.
     */
    public synchronized void setReadyListener(OnServiceReadyListener readyListener) {
        startService();
        this.readyListener = readyListener;
    }

    /**
     * Delegates to the base start with the stored context. Account and message calls below reach
     * the service only after this binding completes.
     */
    public synchronized void startService() {
        super.start(context);
    }

    @Override
    protected void onServiceBound() throws InterruptedException {
        super.onServiceBound();
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getService() != null) {
                    ((FlipsiWebSService) getService()).authAllEnabledAccounts();
                    if (readyListener != null) {
                        readyListener.onServiceReady((FlipsiWebSService) getService());
                    }
                }

            }
        });
    }

    /**
     * Resolves the conversation, loads its stored MessageResult, and attaches the dialog with its
     * members and the newest offset + loadCount messages. The callback receives null when no
     * dialog matches or a query fails. For example, offset 40 with loadCount 20 reads up to the 60
     * newest rows, not only rows 41 to 60.
     */
    public void getMessagesFromCache(final String did, final String friendIds, final long loadCount, final long offset,
                                     final int networkId, final RequestCallback<MessageResult> callback) {
        LogUtils.log("FlipsWebSManager getMessagesFromCache0 " + did + " " + friendIds + " " + loadCount);
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread,
        // so onRequestSuccess is called on the UI thread.
        new AsyncTask<Void, Void, MessageResult>() {
            @Override
            protected MessageResult doInBackground(Void... voids) {
                return doWork(voids);
            }

            @Override
            protected void onPostExecute(MessageResult dialog) {
                deliver(dialog);
            }

            protected MessageResult doWork(Void... v) {
                MessageResult result = null;
                try {
                    LogUtils.log("FlipsWebSManager getMessagesFromCache1 " + did);
                    MessageResultDao dao = dbHelper.getDao(MessageResult.class);
                    String withId = did;
                    // A null did means the caller knows only the other user. The one-to-one dialog
                    // whose users_ids equals friendIds then supplies the dialog id. Group chats
                    // are excluded, so a group with the same member list cannot be picked.
                    if (withId == null) {
                        DialogDao dialogDao = dbHelper.getDao(Dialog.class);
                        String sql = "SELECT d._id, d.did FROM dialog d WHERE d.users_ids = ? AND d.is_group_chat = 0";
                        // Only _id and did are selected, so the mapped Dialog carries just those
                        // two fields. The raw query runs through the MessageResult DAO but maps
                        // rows with the Dialog row mapper, and getFirstResult yields null when no
                        // row matches.
                        Dialog dialog = dao.queryRaw(sql, dialogDao.getRawRowMapper(), String.valueOf(friendIds)).getFirstResult();
                        if (dialog != null) {
                            withId = dialog.getDialogId();
                        } else {
                            LogUtils.log("FlipsWebSManager getMessagesFromCache1_2");
                            return null;
                        }
                    }
                    LogUtils.log("FlipsWebSManager getMessagesFromCache1_3 " + withId);
                    // Network 8 never reads a stored MessageResult; its result is always rebuilt
                    // from the dialog and message tables. Network 13 uses the same rebuild only as
                    // a fallback, when no stored result exists for the dialog.
                    if (networkId != 8) {
                        result = dao.queryBuilder().where().eq("whith_id", withId).queryForFirst();
                    } else {
                        result = createMessageResult(withId, networkId);
                    }
                    if (result == null && networkId == 13) {
                        result = createMessageResult(withId, networkId);
                    }
                    if (result != null) {
                        LogUtils.log("FlipsWebSManager getMessagesFromCache2 " + withId + " netId=" + networkId);
                        DialogDao dialogDao = dbHelper.getDao(Dialog.class);
                        Dialog dialog = result.getDialog();
                        LogUtils.log("FlipsWebSManager getMessagesFromCache3 " + dialog);
                        // A stored result may lack its dialog, so the dialog is looked up by did
                        // and network. If no dialog is found, the whole call yields null rather
                        // than a result without one.
                        if (dialog == null) {
                            dialog = dialogDao.queryBuilder().where().eq("did", withId).and().eq("network_id", networkId).queryForFirst();
                            if (dialog == null)
                                return null;
                            result.setDialog(dialog);
                        }
                        LogUtils.log("FlipsWebSManager getMessagesFromCache32 " + dialog);

                        // Members are reloaded on every call, so the returned dialog reflects the
                        // current member rows.
                        dialog.setMembers(dialogDao.queryMembers(dialog));

                        MessageDao messageDao = dbHelper.getDao(Message.class);
                        QueryBuilder<Message, Integer> builder = messageDao.queryBuilder();
                        // Rows are sorted newest first by create_time and limited to offset +
                        // loadCount. They are filtered on both whith_id and network_id, so equal
                        // ids from different networks do not mix.
                        List<Message> msgs = builder.limit(offset + loadCount).orderBy("create_time", false).where().eq("whith_id", withId).and().eq("network_id", networkId).query();

                        // Attachments may hold only a photo reference. loadAttachmentPhotos swaps
                        // in full Photo rows before the messages reach the callback.
                        for (Message message : msgs) {
                            if (message.getAttachs() != null) {
                                loadAttachmentPhotos(message.getAttachs());
                            }
                        }
                        result.setMessages(msgs);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }

            protected void deliver(MessageResult result) {
                callback.onRequestSuccess(result);
            }
        }.execute();
    }

    /**
     * Replaces a photo that has no pid but a nonzero baseId with the Photo row of that id. Photos
     * with a pid, or with baseId 0, are left as they are. Forwarded messages are walked
     * recursively, but only for attachments that did not match the photo branch.
     */
    private void loadAttachmentPhotos(Collection<Attachment> attachs) throws SQLException {
        for (Attachment attachment : attachs) {
            if (attachment.getPhoto() != null && attachment.getPhoto().getPid() == null &&
                    attachment.getPhoto().getBaseId() != 0) {
                PhotoDao photoDao = dbHelper.getDao(Photo.class);
                Photo photo = photoDao.queryForId(attachment.getPhoto().getBaseId());
                attachment.setPhoto(photo);
            } else if (attachment.getFwdMsg() != null && attachment.getFwdMsg().getAttachs() != null) {
                loadAttachmentPhotos(attachment.getFwdMsg().getAttachs());
            }
        }
    }

    /**
     * Builds a MessageResult straight from the tables for a dialog that has no stored result.
     * totalCount and loadCount both equal the number of cached messages and hasMore is false, so
     * the cache is presented as the full history; 35 cached rows give total 35 and load 35.
     * Returns null when no dialog matches did and network.
     */
    protected MessageResult createMessageResult(String did, int networkId) throws SQLException {
        DialogDao dialogDao = dbHelper.getDao(Dialog.class);
        QueryBuilder<Dialog, Integer> builder = dialogDao.queryBuilder();
        Dialog dialog = builder.where().eq("did", did).and().eq("network_id", networkId).queryForFirst();
        if (dialog != null) {
            MessageResult result = new MessageResult();
            // The network id comes from the dialog row, which the query matched on networkId, so
            // the two values are equal.
            result.setNetworkId(dialog.getNetworkId());
            result.setWithId(did);
            result.setDialog(dialog);
            MessageDao messageDao = dbHelper.getDao(Message.class);
            List<Message> messages = messageDao.queryBuilder().where().eq("whith_id", did).and().eq("network_id", networkId).query();
            result.setTotalCount(messages.size());
            result.setLoadCount(messages.size());
            result.setHasMore(false);
            return result;
        }
        return null;
    }

    /**
     * On a background thread, saves a message and updates its dialog. The callback's Message has
     * what 0 when the dialog existed or a query failed. It has what 1 when no dialog matched, in
     * which case nothing is written.
     */
    public void addMessageToCache(final Message message, final Handler.Callback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                deliver(integer);
            }

            protected Integer doWork(Void... v) {
                try {
                    Dao<Dialog, Integer> dialogsDao = dbHelper.getDao(Dialog.class);
                    Dialog dialog = dialogsDao.queryBuilder().where().eq("did", message.getDialogId()).and().eq("network_id", message.getNetworkId()).queryForFirst();
                    if (dialog != null) {
                        // CacheEntry rows are keyed by "messages_" plus the dialog id. When one
                        // exists, its result id links the new message to that cached
                        // MessageResult, so reads of that result include the message.
                        Dao<CacheEntry, String> cacheDao = dbHelper.getDao(CacheEntry.class);
                        Dao<Message, Integer> msgsDao = dbHelper.getDao(Message.class);
                        msgsDao.createOrUpdate(message);
                        CacheEntry entry = cacheDao.queryForId("messages_" + message.getDialogId());
                        if (entry != null) {
                            // Runs after createOrUpdate, so the row with this baseId has already
                            // been written when its result link is set.
                            msgsDao.updateRaw("UPDATE message SET message_result_id = " + entry.getResultId() + " WHERE _id = " + message.getBaseId());
                        }
                        // One UPDATE sets the dialog's last message id and date and clears
                        // is_archive. The dialog then appears in queryDialogs results that ask for
                        // archive false.
                        UpdateBuilder<Dialog, Integer> builder = dialogsDao.updateBuilder();
                        builder.where().idEq(dialog.getBaseId());
                        builder.updateColumnValue("last_message_id", message.getBaseId());
                        builder.updateColumnValue("last_message_date", message.getCreateTime());
                        builder.updateColumnValue("is_archive", false);

                        // Unread grows only for incoming messages that are not yet read; a stored
                        // unread of 3 is written as 4. Outgoing or already read messages leave the
                        // column untouched.
                        if (!message.isOutbox() && message.getState() != Message.STATE_READ) {
                            int unreadCount = +dialog.getUnread() + 1;
                            LogUtils.log("FlipsiWebSManager addMessageToCache1 " + dialog.getBaseId() + " " + unreadCount);
                            builder.updateColumnValue("unread", unreadCount);
                        }
                        LogUtils.log("FlipsiWebSManager addMessageToCache2 " + builder.prepareStatementString());
                        builder.update();
                        LogUtils.log("FlipsiWebSManager addMessageToCache3 " + message.isOutbox() + " " + message.getState());
                        // notifyChange with a null observer informs the ContentObservers
                        // registered for the MessageResult URI with "#" appended that the data
                        // changed.
                        Uri newUri = ProviderContract.MessageResult.CONTENT_URI.buildUpon().appendPath("#").build();
                        context.getContentResolver().notifyChange(newUri, null);
                        inserted = 0;
                    } else {
                        inserted = 1;
                    }
                } catch (final SQLException e) {
                    e.printStackTrace();
                    inserted = 0;
                }
                return inserted;
            }

            // Field of the anonymous task. doWork writes it on the background thread and returns
            // it; deliver uses its own parameter instead.
            int inserted;

            // Runs on the main thread through onPostExecute. The status travels in the Message's
            // what field, and no Message is sent when callback is null.
            protected void deliver(Integer inserted) {
                super.onPostExecute(inserted);
                if (callback != null) {
                    callback.handleMessage(android.os.Message.obtain(null, inserted));
                }
            }
        }.execute();
    }

    /**
     * Removes the messages whose mid is in messageIds on the given network and notifies observers
     * of the Message URI. It then calls the callback with a null Message on the main thread. The
     * callback also fires when the delete threw, so it signals completion, not success.
     */
    public void deleteMessages(final List<String> messageIds, final int networkId, final Handler.Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return doWork(voids);
            }

            @Override
            protected void onPostExecute(Void dialog) {
                deliver(dialog);
            }

            protected Void doWork(Void... v) {
                try {
                    final Dao<Message, Integer> msgsDao = dbHelper.getDao(Message.class);
                    DeleteBuilder<Message, Integer> builder = msgsDao.deleteBuilder();
                    // The network filter keeps rows of other networks that share a message id.
                    builder.where().in("mid", messageIds).and().eq("network_id", networkId);
                    builder.delete();
                    Uri newUri = ProviderContract.Message.CONTENT_URI.buildUpon().appendPath("#").build();
                    context.getContentResolver().notifyChange(newUri, null);
                } catch (final SQLException e) {
                    e.printStackTrace();
                }


                return null;
            }

            protected void deliver(Void integer) {
                super.onPostExecute(integer);
                if (callback != null) {
                    callback.handleMessage(null);
                }
            }
        }.execute();
    }

    /**
     * Reads a window of dialogs on a plain Thread, optionally pulling another page from the
     * network first. The result is posted through a Handler created on the calling thread, so the
     * caller needs a Looper. The Message has what 0, arg1 1 when the window came back full, and
     * obj the dialogs that have members. If anything throws, the callback receives null.
     */
    public void getDialogsFromCache(final int count, final long offset, final ArrayList<Integer> networkIds,
                                    final boolean refreshAll, final boolean archive, final Handler.Callback callback) {
        LogUtils.log("FlipsiWebSManager getDialogsFromCache0 count=" + count + " offset=" + offset);
        // new Handler() binds to the caller's looper, so the callback runs on the thread that made
        // the call.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            List<Dialog> dialogs;
            int resultCount = 0;

            @Override
            public void run() {
                resultCount = 0;

                android.os.Message msg = null;
                try {
                    // This first read drives the refresh decision and, when refreshAll is false,
                    // is also the final answer.
                    dialogs = queryDialogs(offset, count, networkIds, archive);
                    LogUtils.log("FlipsiWebSManager getDialogsFromCache1");
                    if (refreshAll) {
                        LogUtils.log("FlipsiWebSManager getDialogsFromCache2");
                        // Only the four paging columns are loaded. The other fields of these
                        // in-memory infos keep their defaults.
                        String[] columns = new String[]{"last_dialog_date", "has_more", "load_count", "network_id"};
                        Dao<DialogResult, Integer> resultDao = dbHelper.getDao(DialogResult.class);
                        List<DialogResult> infos = resultDao.queryBuilder().selectColumns(columns).query();
                        // Afterwards, each info's last dialog date is the oldest nonzero
                        // last_message_date cached for its network, that is, the bottom of what is
                        // stored.
                        fillLastDialogDates(infos, networkIds);

                        // A dialog whose last message time equals that bottom date is the last
                        // cached one for its network, and when its info reports more, the next
                        // page is fetched. Dialogs of network 8 never trigger a fetch.
                        for (Dialog dialog : dialogs) {
                            if (dialog.getNetworkId() == 8)
                                continue;
                            DialogResult info = findDialogResult(dialog.getNetworkId(), infos);
                            if (info != null) {
                                // Date 0 stands for a dialog with no last message.
                                long dialogDate = 0;
                                Message lastMessage = dialog.getLastMessage();
                                if (lastMessage != null) {
                                    dialogDate = lastMessage.getCreateTime();
                                }
                                if (dialogDate == info.getLastDialogDate()) {
                                    // Networks 0 and 3 go through the web service, and the worker
                                    // waits on the latch. Network 13 is fetched synchronously
                                    // through DialogSource and saved directly. Both ask for count
                                    // * 2 dialogs starting at the stored load count; count 20 with
                                    // load count 60 asks for 40 dialogs from position 60.
                                    if (info.isHasMore()) {
                                        LogUtils.log("FlipsiWebSManager getDialogsFromCache3");
                                        if (dialog.getNetworkId() == 0 || dialog.getNetworkId() == 3) {
                                            DialogsRequest request = new DialogsRequest(dialog.getNetworkId(),
                                                    count * 2, info.getLoadCount(), context);
                                            final CountDownLatch latch = new CountDownLatch(1);
                                            // The cache key is "dialogs_" plus the network id.
                                            // Success and failure both release the latch, so await
                                            // returns either way. The success handler only counts
                                            // down and does not save the result itself.
                                            execute(request, "dialogs_" + dialog.getNetworkId(),
                                                    -1, new RequestCallback<DialogResult>() {
                                                @Override
                                                public void onRequestSuccess(DialogResult result) {
                                                    handleResult(result);
                                                }

                                                @Override
                                                public void onRequestFailure(ServiceException e) {
                                                    latch.countDown();
                                                }

                                                public void handleResult(DialogResult result) {
                                                    latch.countDown();
                                                }
                                            });
                                            // Blocks this worker thread, never the caller, because
                                            // the whole loop runs inside the new Thread.
                                            latch.await();
                                        } else if (dialog.getNetworkId() == 13) {
                                            DialogResult result = DialogSource.create(dialog.getNetworkId(), context)
                                                    .fetchDialogs(info.getLoadCount(), count * 2);
                                            dbHelper.createOrUpdateInDatabase(result, DialogResult.class);
                                        }
                                    }
                                }
                            }
                        }
                        LogUtils.log("FlipsiWebSManager getDialogsFromCache4");
                        // Read again so that rows written by the fetches appear in the window.
                        dialogs = queryDialogs(offset, count, networkIds, archive);
                    }

                    DialogDao dialogsDao = dbHelper.getDao(Dialog.class);
                    List<Dialog> filteredDialogs = new ArrayList<>();
                    // Dialogs without member rows are left out of what the callback sees.
                    // resultCount below still uses the unfiltered size.
                    for (Dialog dialog : dialogs) {
                        List<User> members = dialogsDao.queryMembers(dialog);
                        if (members.size() > 0) {
                            dialog.setMembers(members);
                            filteredDialogs.add(dialog);
                        }
                    }

                    // queryDialogs limits the read to count + offset rows, so reaching exactly
                    // that size means more may exist. With count 20 and offset 40, 60 rows give
                    // arg1 1 and 57 rows give 0.
                    resultCount = dialogs.size() == (count + offset) ? 1 : 0;
                    LogUtils.log("FlipsiWebSManager getDialogsFromCache5 " + dialogs.size() + " " + resultCount);
                    msg = android.os.Message.obtain(null, 0, resultCount, 0, filteredDialogs);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final android.os.Message message = msg;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.log("FlipsiWebSManager getDialogsFromCache6 ");
                        callback.handleMessage(message);
                    }
                });
            }
        }).start();
    }

    /**
     * For each requested network, overwrites lastDialogDate in the matching info with that
     * network's earliest nonzero last_message_date. Networks with no such dialog or no info row
     * keep their stored value. The change stays in memory.
     */
    private void fillLastDialogDates(List<DialogResult> infos, ArrayList<Integer> networkIds) throws SQLException {
        Dao<Dialog, Integer> dialogsDao = dbHelper.getDao(Dialog.class);
        for (int netId : networkIds) {
            QueryBuilder<Dialog, Integer> query = dialogsDao.queryBuilder();
            // Ascending order with queryForFirst picks the oldest date. Zero dates are excluded,
            // so dialogs without messages cannot become the bottom.
            Dialog dialog = query.selectColumns("last_message_date", "network_id").orderBy("last_message_date", true).
                    where().eq("network_id", netId).and().not().eq("last_message_date", 0).queryForFirst();
            if (dialog != null) {
                DialogResult info = findDialogResult(netId, infos);
                if (info != null) {
                    info.setLastDialogDate(dialog.getLastMessageDate());
                }
            }
        }
    }

    /**
     * Returns the first count + offset dialogs for the given networks and archive flag, newest
     * last_message_date first. Callers get the whole window from the top, not a single page.
     */
    protected List<Dialog> queryDialogs(long offset, long count,
                                        ArrayList<Integer> networkIds, boolean archive) throws SQLException {
        LogUtils.assertNotOnMainThread("FlipsiWebSManager queryDialogs", false);
        Dao<Dialog, Integer> dialogsDao = dbHelper.getDao(Dialog.class);
        QueryBuilder<Dialog, Integer> builder = dialogsDao.queryBuilder();
        Where<Dialog, Integer> where = builder.limit(count + offset).orderBy("last_message_date", false).
                where().in("network_id", networkIds).and().eq("is_archive", archive);
        LogUtils.log("FlipsiWebSManager queryDialogs " + where.getStatement());
        return where.query();
    }

    /**
     * Linear search that returns the first info for the network, or null. When rows are
     * duplicated, only the first one counts.
     */
    private DialogResult findDialogResult(int networkId, List<DialogResult> infos) {
        for (DialogResult result : infos) {
            if (result.getNetworkId() == networkId) {
                return result;
            }
        }
        return null;
    }

    /**
     * Marks a dialog's messages read. With isOutbox true it also sets the dialog's unread to 0 and
     * changes messages with is_out false; with isOutbox false it changes messages with is_out
     * true. The callback's what is the number of messages updated, and 0 on failure.
     */
    public void markDialogAsRead(final String did, final int networkId, final boolean isOutbox,
                                 final Handler.Callback callback) {
        LogUtils.log("FlipsiWebSManager markDialogIsRead ");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Integer inserted) {
                deliver(inserted);
            }

            protected Integer doWork(Void... v) {
                int rows_updated = 0;
                try {
                    if (isOutbox) {
                        Dao<Dialog, Integer> dialogsDao = dbHelper.getDao(Dialog.class);
                        UpdateBuilder<Dialog, Integer> builderDialog = dialogsDao.updateBuilder();
                        builderDialog.updateColumnValue("unread", 0);
                        builderDialog.where().eq("did", did).and().eq("network_id", networkId);
                        builderDialog.update();
                    }

                    Dao<Message, Integer> msgsDao = dbHelper.getDao(Message.class);
                    UpdateBuilder<Message, Integer> builder = msgsDao.updateBuilder();
                    builder.updateColumnValue("state", Message.STATE_READ);
                    // Only messages currently in STATE_DELIVERED move to STATE_READ. Rows in any
                    // other state keep it.
                    builder.where().eq("whith_id", did).and().eq("state", Message.STATE_DELIVERED)
                            .and().eq("is_out", !isOutbox);
                    rows_updated = builder.update();
                } catch (final SQLException e) {
                    e.printStackTrace();
                }
                return rows_updated;
            }

            protected void deliver(Integer inserted) {
                if (callback != null) {
                    callback.handleMessage(android.os.Message.obtain(null, inserted));
                }
            }
        }.execute();
    }

    /**
     * Marks the single message with this mid on this network as read, whatever its prior state.
     * The callback's what is the row count, which is 0 when nothing matched or the update failed.
     */
    public void markMessageAsRead(final String mid, final int networkId, final Handler.Callback callback) {
        LogUtils.log("FlipsiWebSManager markMessageIsRead ");
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Integer inserted) {
                deliver(inserted);
            }

            protected Integer doWork(Void... v) {
                int rows_updated = 0;
                try {
                    Dao<Message, Integer> msgsDao = dbHelper.getDao(Message.class);
                    UpdateBuilder<Message, Integer> builderMsgs = msgsDao.updateBuilder();
                    builderMsgs.updateColumnValue("state", Message.STATE_READ);
                    builderMsgs.where().eq("mid", mid).and().eq("network_id", networkId);
                    rows_updated = builderMsgs.update();
                } catch (final SQLException e) {
                    e.printStackTrace();
                }
                return rows_updated;
            }

            protected void deliver(Integer inserted) {
                if (callback != null) {
                    callback.handleMessage(android.os.Message.obtain(null, inserted));
                }
            }
        }.execute();
    }

    /**
     * Update on a plain thread with no callback. Stores kicked as 1 or 0, and errors are only
     * printed.
     */
    public void setDialogKicked(final String did, final int networkId, final boolean isKicked) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Dao<Dialog, Integer> dialogsDao = dbHelper.getDao(Dialog.class);
                    UpdateBuilder<Dialog, Integer> builder = dialogsDao.updateBuilder();
                    builder.updateColumnValue("kicked", isKicked ? 1 : 0);
                    builder.where().eq("did", did).and().eq("network_id", networkId);
                    builder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Deletes the dialog row, then every message whose whith_id is the dialog id on that network.
     * The callback's what is the number of dialog rows removed. If the message delete fails after
     * the dialog delete, it reports 0 even though the dialog row is gone.
     */
    public void deleteDialog(final String did, final int networkId, final Handler.Callback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                deliver(integer);
            }

            protected Integer doWork(Void... v) {
                int rows_affected = 0;
                try {
                    Dao<Dialog, Integer> dialogsDao = dbHelper.getDao(Dialog.class);
                    DeleteBuilder<Dialog, Integer> builder = dialogsDao.deleteBuilder();
                    builder.where().eq("did", did).and().eq("network_id", networkId);
                    rows_affected = builder.delete();

                    final Dao<Message, Integer> msgsDao = dbHelper.getDao(Message.class);
                    DeleteBuilder<Message, Integer> builderMsgs = msgsDao.deleteBuilder();
                    builderMsgs.where().eq("whith_id", did).and().eq("network_id", networkId);
                    builderMsgs.delete();
                } catch (final SQLException e) {
                    e.printStackTrace();
                    rows_affected = 0;
                }
                return rows_affected;
            }

            protected void deliver(Integer rows_affected) {
                if (callback != null) {
                    callback.handleMessage(android.os.Message.obtain(null, rows_affected));
                }
            }
        }.execute();
    }

    /**
     * Sets is_archive, which decides whether queryDialogs lists the dialog under archive true or
     * false. The callback's what is the number of rows updated.
     */
    public void setDialogArchived(final boolean isArchive, final String did, final int networkId,
                                  final Handler.Callback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Integer integer) {
                deliver(integer);
            }

            protected Integer doWork(Void... v) {
                int rows_affected = 0;
                try {
                    Dao<Dialog, Integer> dialogsDao = dbHelper.getDao(Dialog.class);
                    UpdateBuilder<Dialog, Integer> builder = dialogsDao.updateBuilder();
                    builder.updateColumnValue("is_archive", isArchive);
                    builder.where().eq("did", did).and().eq("network_id", networkId);
                    rows_affected = builder.update();
                } catch (final SQLException e) {
                    e.printStackTrace();
                }
                return rows_affected;
            }

            protected void deliver(Integer rows_affected) {
                if (callback != null) {
                    callback.handleMessage(android.os.Message.obtain(null, rows_affected));
                }
            }
        }.execute();
    }

    /**
     * Same flow as getDialogsFromCache, with a fixed page of 10 albums and refresh from the
     * network only for network 3. The callback's arg1 is 1 only when the window of offset + 10 albums came back full.
     * obj is null when a query fails or no AlbumResult rows are read.
     */
    public void getAlbumsFromCache(final long offset, final ArrayList<Integer> networkIds,
                                   final boolean refreshAll, final Handler.Callback callback) {
        LogUtils.log("FlipsWebSManager getAlbumsFromCache1 " + refreshAll);
        new AsyncTask<Void, Void, List<Album>>() {
            // albums holds the latest read and resultCount the value sent as arg1. Both are
            // written on the background thread and read in deliver on the main thread after
            // doInBackground returns.
            List<Album> albums;
            int resultCount = 0;

            @Override
            protected List<Album> doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(List<Album> albums) {
                deliver(albums);
            }

            protected List<Album> doWork(Void... v) {
                resultCount = 0;
                try {
                    Dao<AlbumResult, Integer> resultDao = dbHelper.getDao(AlbumResult.class);
                    LogUtils.log("FlipsWebSManager getAlbumsFromCache11 ");
                    // The page size is fixed at 10, so the window is the first offset + 10 albums.
                    albums = queryAlbums(offset, 10, networkIds);
                    LogUtils.log("FlipsWebSManager getAlbumsFromCache12 ");
                    if (albums == null) {
                        return null;
                    }
                    LogUtils.log("FlipsWebSManager getAlbumsFromCache2 " + albums.size());
                    if (refreshAll) {
                        List<AlbumResult> results = resultDao.queryBuilder().selectColumns("last_album_date", "has_more", "load_count", "network_id").query();
                        if (results == null) {
                            return null;
                        }
                        for (Album album : albums) {
                            AlbumResult result = findAlbumResult(album.getNetworkId(), results);
                            // An album whose create date equals the stored last album date counts
                            // as the bottom of the cache. When its result reports more, network 3
                            // fetches 10 more from the stored load count while the worker waits on
                            // the latch.
                            if (album.getCreateDate() == result.getLastAlbumDate() && result.isHasMore()) {
                                LogUtils.log("FlipsWebSManager getAlbumsFromCache NEED LOAD MORE " + album.getNetworkId());
                                if (album.getNetworkId() == 3) {
                                    AlbumsRequest request = new AlbumsRequest(album.getNetworkId(), 10, result.getLoadCount(), context);
                                    final CountDownLatch latch = new CountDownLatch(1);
                                    // The cache key is "albums_" plus the network id. Both
                                    // outcomes release the latch, and the success path stores
                                    // nothing itself.
                                    FlipsiWebSManager.this.execute(request, "albums_" + album.getNetworkId(), -1, new RequestCallback<AlbumResult>() {
                                        @Override
                                        public void onRequestSuccess(AlbumResult result) {
                                            handleResult(result);
                                        }

                                        @Override
                                        public void onRequestFailure(ServiceException e) {
                                            latch.countDown();
                                        }

                                        public void handleResult(AlbumResult result) {
                                            latch.countDown();
                                        }
                                    });
                                    latch.await();
                                }
                            }
                        }
                        // Read again after any fetches so the window includes new rows.
                        albums = queryAlbums(offset, 10, networkIds);
                        if (albums == null) {
                            return null;
                        }
                    }
                    // The limit is offset + 10, so a full window means more albums may follow.
                    resultCount = albums.size() == offset + 10 ? 1 : 0;
                    return albums;
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void deliver(List<Album> albums) {
                super.onPostExecute(albums);
                // Sent even when albums is null, in which case obj is null. resultCount stays 0
                // then, because only the success path sets it.
                callback.handleMessage(android.os.Message.obtain(null, 0, resultCount, 0, albums));
            }
        }.execute();
    }

    /**
     * Same linear search as findDialogResult, for album results. Returns null when the network has
     * no row.
     */
    protected AlbumResult findAlbumResult(int networkId, List<AlbumResult> results) {
        for (AlbumResult result : results) {
            if (result.getNetworkId() == networkId) {
                return result;
            }
        }
        return null;
    }

    /**
     * Lists only albums linked to an AlbumResult, those with album_result_id set, newest
     * update_date first and limited to offset + count rows.
     */
    protected List<Album> queryAlbums(long offset, long count, ArrayList<Integer> network) throws SQLException {
        Dao<Album, Integer> albumsDao = dbHelper.getDao(Album.class);
        QueryBuilder<Album, Integer> builder = albumsDao.queryBuilder();
        return builder.limit(offset + count).orderBy("update_date", false).where().in("network_id", network).and().isNotNull("album_result_id").query();
    }

    /**
     * Looks up one album by aid on a background thread; in() with a single value acts as an
     * equality test. onRequestSuccess receives null when nothing matches or the query fails, and
     * onRequestFailure is never called here.
     */
    public void getAlbumById(final String albumId, final RequestCallback<Album> callback) {

        new AsyncTask<Void, Void, Album>() {
            @Override
            protected Album doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Album album) {
                deliver(album);
            }

            protected Album doWork(Void... v) {
                Album album = null;
                try {
                    album = dbHelper.getDao(Album.class).queryBuilder().where().in("aid", albumId).queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return album;
            }

            protected void deliver(Album album) {
                callback.onRequestSuccess(album);
            }
        }.execute();
    }

    /**
     * Runs on the caller's thread. Returns the users whose uid is in usersIds on the network,
     * copied into a new ArrayList, or null when the query fails.
     */
    public List<User> getUsersByIds(List<String> usersIds, int networkId, String users) {
        List<User> users_list = null;
        try {
            users_list = dbHelper.getDao(User.class).queryBuilder().where().in("uid", usersIds).and().eq("network_id", networkId).query();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return users_list != null ? new ArrayList<>(users_list) : null;
    }

    /**
     * Reads friends, the users with friend_status 4, for the given networks with a raw SQL join.
     * They go to the callback as obj of a what-0 Message on the main thread, and obj is null when
     * the query fails.
     */
    public void getFriendsFromCache(final ArrayList<Integer> networkIds, final Handler.Callback callback) {
        new AsyncTask<Void, Void, List<User>>() {
            @Override
            protected List<User> doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(List<User> users) {
                deliver(users);
            }

            protected List<User> doWork(Void... v) {
                List<User> usersList = null;
                try {
                    LogUtils.logDebug("FlipsiWebSManager getFriendsFromCache");
                    Dao<User, Integer> userDao = dbHelper.getDao(User.class);
                    StringBuilder networkStr = new StringBuilder();
                    // Joins the ids with commas for the IN clause; [0, 3, 13] becomes "0,3,13".
                    for (int i = 0; i < networkIds.size(); ++i) {
                        networkStr.append(networkIds.get(i));
                        if (i != networkIds.size() - 1) {
                            networkStr.append(",");
                        }
                    }
                    // The LEFT JOIN on vip yields is_vip 1 when a vip row exists for the uid and 0
                    // otherwise. Ordering puts online users first, then sorts by first_name, or by
                    // nick_name when first_name is null.
                    String sql = "SELECT " +
                            "user.birthday, " +
                            "user.first_name, " +
                            "user.friend_status, " +
                            "user.is_favorite, " +
                            "user.is_online, " +
                            "user.last_name, " +
                            "user.last_seen, " +
                            "user.network_id, " +
                            "user.nick_name, " +
                            "user.phone, " +
                            "user.photo_url, " +
                            "user.photo_url_big, " +
                            "user.status_msg, " +
                            "user.uid, " +
                            "(CASE WHEN vip.uid IS NULL THEN 0 ELSE 1 END) AS is_vip FROM user LEFT JOIN vip ON user.uid = vip.uid " +
                            "WHERE user.network_id IN(" + networkStr.toString() + ") AND user.friend_status = 4 ORDER BY is_online DESC , CASE WHEN first_name NOTNULL THEN first_name " +
                            "WHEN nick_name NOTNULL THEN nick_name END ASC ";
                    LogUtils.log("FlipsiWebSManager getFriendsFromCache " + sql);
                    usersList = userDao.queryRaw(sql, userDao.getRawRowMapper()).getResults();
                    LogUtils.logError("FlipsiWebSManager getFriendsFromCache " + usersList.size());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return usersList;
            }

            protected void deliver(List<User> users) {
                callback.handleMessage(android.os.Message.obtain(null, 0, users));
            }
        }.execute();
    }

    /**
     * Sets is_favorite for the user on the network, with no callback. The row count is returned
     * from doInBackground, but no onPostExecute is defined, so nothing receives it.
     */
    public void setUserFavorite(final String id, final int networkId, final boolean val) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            protected Integer doWork(Void... v) {
                Integer state = null;
                try {
                    Dao<User, Integer> userDao = dbHelper.getDao(User.class);
                    UpdateBuilder<User, Integer> builder = userDao.updateBuilder();
                    builder.updateColumnValue("is_favorite", val);
                    builder.where().eq("uid", id).and().eq("network_id", networkId);
                    state = builder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return state;
            }
        }.execute();
    }

    /**
     * Updates only when the user table exists, so a call made before the table is created reports
     * 0. The callback's what is the number of rows changed.
     */
    public void setUserOnline(final String id, final int networkId,
                              final boolean val, final Handler.Callback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Integer rowsUpdated) {
                deliver(rowsUpdated);
            }

            protected Integer doWork(Void... v) {
                int rowsUpdated = 0;
                try {
                    Dao<User, Integer> userDao = dbHelper.getDao(User.class);
                    boolean tableExists = userDao.isTableExists();
                    if (tableExists) {
                        UpdateBuilder<User, Integer> builder = userDao.updateBuilder();
                        builder.updateColumnValue("is_online", val);
                        builder.where().eq("uid", id).and().eq("network_id", networkId);
                        rowsUpdated = builder.update();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return rowsUpdated;
            }

            protected void deliver(Integer rowsUpdated) {
                super.onPostExecute(rowsUpdated);
                if (callback != null) {
                    callback.handleMessage(android.os.Message.obtain(null, rowsUpdated));
                }
            }
        }.execute();
    }

    /**
     * Updates friend_status with no callback. getFriendsFromCache lists only users whose status is
     * 4, so this value decides who appears there.
     */
    public void setUserFriendStatus(final String id, final int networkId,
                                    final int val) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... v) {
                return doWork(v);
            }

            protected Integer doWork(Void... v) {
                int rowsUpdated = 0;
                try {
                    Dao<User, Integer> userDao = dbHelper.getDao(User.class);
                    UpdateBuilder<User, Integer> builder = userDao.updateBuilder();
                    builder.updateColumnValue("friend_status", val);
                    Where<User, Integer> where = builder.where();
                    where.eq("uid", id).and().eq("network_id", networkId);
                    rowsUpdated = builder.update();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return rowsUpdated;
            }
        }.execute();
    }

    /**
     * Runs on the caller's thread. Creates the vip table when it is missing, since the friend and
     * VIP queries join on it, then hands the whole SparseArray to VipDao.createOrDelete.
     */
    public void saveVips(SparseArray<ArrayList<Vip>> vips) {
        try {
            TableUtils.createTableIfNotExists(dbHelper.getConnectionSource(), Vip.class);
            VipDao vipDao = dbHelper.getDao(Vip.class);
            vipDao.createOrDelete(vips);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public FlipsDatabaseHelper getDbHelper() {
        return dbHelper;
    }

    /**
     * Runs on the caller's thread. Uses the same joined query for one network and keeps the users
     * for which isVip is true. Returns null when the network has no users or the query fails, and
     * an empty list when users exist but none is a VIP.
     */
    public ArrayList<User> getVipUsers(int networkId) {
        try {
            Dao<User, Integer> userDao = dbHelper.getDao(User.class);
            String sql = "SELECT " +
                    "user.birthday, " +
                    "user.first_name, " +
                    "user.friend_status, " +
                    "user.is_favorite, " +
                    "user.is_online, " +
                    "user.last_name, " +
                    "user.last_seen, " +
                    "user.network_id, " +
                    "user.nick_name, " +
                    "user.phone, " +
                    "user.photo_url, " +
                    "user.photo_url_big, " +
                    "user.status_msg, " +
                    "user.uid, " +
                    "(CASE WHEN vip.uid IS NULL THEN 0 ELSE 1 END) AS is_vip FROM user LEFT JOIN vip ON user.uid = vip.uid " +
                    "WHERE user.network_id = " + networkId;

            LogUtils.log("FlipsiWebSManager getVipUsers " + sql);
            List<User> users_list = userDao.queryRaw(sql, userDao.getRawRowMapper()).getResults();
            if (users_list.size() > 0) {
                ArrayList<User> usersList = new ArrayList<>();
                for (User us : users_list) {
                    if (us.isVip()) {
                        usersList.add(us);
                    }
                }
                return usersList;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns bought, loaded products of type 3 into StickerPacks: pid becomes the pack id, the
     * active tab icon the name, and the inactive tab icon the icon path. The listener receives
     * null when none match or the query fails.
     */
    public void getStickerProducts(final SmileBarFragment.PacketsLoadedListener listener) {
        new AsyncTask<Void, Void, ArrayList<StickerPack>>() {
            @Override
            protected ArrayList<StickerPack> doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(ArrayList<StickerPack> sticker_packs) {
                deliver(sticker_packs);
            }

            protected ArrayList<StickerPack> doWork(Void... v) {
                try {

                    Dao<Product, Integer> productsDao = dbHelper.getDao(Product.class);
                    QueryBuilder<Product, Integer> builder = productsDao.queryBuilder();
                    builder.where().eq("is_loaded", true).and().eq("is_bought", true).and().eq("type", 3);
                    List<Product> products_list = builder.query();
                    if (products_list != null && products_list.size() > 0) {
                        ArrayList<StickerPack> sticker_packs_list = new ArrayList<>();
                        for (Product pr : products_list) {
                            StickerPack pack = new StickerPack();
                            pack.setId(pr.getPid());
                            pack.setName(pr.getTabIconAct());
                            pack.setIconPath(pr.getTabIconInact());
                            sticker_packs_list.add(pack);
                        }
                        return sticker_packs_list;
                    }


                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void deliver(ArrayList<StickerPack> stickerpacks) {
                if (listener != null) {
                    listener.onPacketsLoaded(stickerpacks);
                }
            }
        }.execute();
    }

    /**
     * Loads the stickers whose product_id is packet_id into the message bar's Sticker type. It
     * copies sid to name, image_file to path, width to id and height to position. The callback
     * receives null when the pack has none or the query fails.
     */
    public void getStickers(final int packet_id, final StickerFragment.StickersCallback callback) {
        new AsyncTask<Void, Void, ArrayList<Sticker>>() {
            @Override
            protected ArrayList<Sticker> doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(ArrayList<Sticker> stickerpacks) {
                deliver(stickerpacks);
            }

            protected ArrayList<Sticker> doWork(Void... v) {
                try {

                    Dao<com.cydeno.flipsi.objects.Sticker, Integer> stickersDao = dbHelper.getDao(com.cydeno.flipsi.objects.Sticker.class);
                    QueryBuilder<com.cydeno.flipsi.objects.Sticker, Integer> builder = stickersDao.queryBuilder();
                    builder.where().eq("product_id", packet_id);
                    List<com.cydeno.flipsi.objects.Sticker> stickers_list = builder.query();
                    if (stickers_list != null && stickers_list.size() > 0) {
                        ArrayList<Sticker> sticker_list = new ArrayList<Sticker>();
                        for (com.cydeno.flipsi.objects.Sticker st : stickers_list) {
                            Sticker sticker = new Sticker();
                            sticker.setName(st.getSid());
                            sticker.setPath(st.getImage_file());
                            sticker.setId(st.getWidth());
                            sticker.setPosition(st.getHeight());
                            sticker_list.add(sticker);
                        }
                        return sticker_list;
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void deliver(ArrayList<Sticker> stickerpacks) {
                if (callback != null) {
                    callback.onStickersLoaded(stickerpacks);
                }
            }
        }.execute();
    }

    /**
     * Saves one object of type clazz through createOrUpdateInDatabase on a background thread. It
     * then calls the callback with a null Message, also after a failure.
     */
    public <T> void saveObject(final T obj, final Class<T> clazz, final Handler.Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Void unused) {
                deliver(unused);
            }

            protected Void doWork(Void... v) {
                try {
                    dbHelper.createOrUpdateInDatabase(obj, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void deliver(Void unused) {
                if (callback != null) {
                    callback.handleMessage(null);
                }
            }
        }.execute();
    }

    /**
     * Async wrapper around saveObjectsSync, with the same null-Message completion callback.
     */
    public <T> void saveObjects(final List<T> entities, final Class<T> clazz, final Handler.Callback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return doWork(v);
            }

            @Override
            protected void onPostExecute(Void unused) {
                deliver(unused);
            }

            protected Void doWork(Void... v) {
                try {
                    saveObjectsSync(entities, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void deliver(Void unused) {
                if (callback != null) {
                    callback.handleMessage(null);
                }
            }
        }.execute();
    }

    /**
     * Saves each entity in list order on the caller's thread. The first SQLException stops the
     * loop and propagates, so entities after the failing one are not attempted.
     */
    public <T> void saveObjectsSync(final List<T> obj, final Class<T> clazz) throws SQLException {
        for (T o : obj) {
            dbHelper.createOrUpdateInDatabase(o, clazz);
        }
    }

    //
    // If the service is not bound yet, the account and message calls below
    // are retried once after a second
    //

    public boolean isServiceConnected() {
        // True once the base returns a bound service. The methods below make the same getService
        // check.
        return getService() != null;
    }

    public ArrayList<Account> getAccounts() {
        // Casts the bound service and reads its list directly, so getService must be non-null
        // here; clearAllAccounts checks that before calling it.
        return ((FlipsiWebSService) getService()).getAccounts();
    }

    /**
     * Drops every account the service holds, as after logging out of all networks.
     */
    public void clearAllAccounts() {
        if (getService() != null) {
            // Each account goes through removeAccount, which takes its direct path because the
            // check above passed.
            for (Account account : getAccounts()) {
                removeAccount(account);
            }
        }
    }

    /**
     * When no service is bound, the retry Handler binds to the calling thread's looper, so the
     * caller needs one. If the service is still unbound after 1000 ms, the account is dropped
     * without notice.
     */
    public void addAccount(final Account acc) {
        if (getService() != null) {
            ((FlipsiWebSService) getService()).addAccount(acc);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getService() != null) {
                        ((FlipsiWebSService) getService()).addAccount(acc);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Same bound-or-retry pattern as addAccount, forwarding to the service's removeAccount.
     */
    public void removeAccount(final Account acc) {
        if (getService() != null) {
            ((FlipsiWebSService) getService()).removeAccount(acc);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getService() != null) {
                        ((FlipsiWebSService) getService()).removeAccount(acc);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Reports the account as authenticated by forwarding it to the service's onAuthSuccess, with
     * the same one-second retry.
     */
    public void updateAccount(final Account account) {
        if (getService() != null) {
            ((FlipsiWebSService) getService()).onAuthSuccess(account);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getService() != null) {
                        ((FlipsiWebSService) getService()).onAuthSuccess(account);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Disables the account by forwarding it to onAuthFailure, using the same bound-or-retry
     * pattern.
     */
    public void disableAccount(final Account acc) {
        if (getService() != null) {
            ((FlipsiWebSService) getService()).onAuthFailure(acc);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getService() != null) {
                        ((FlipsiWebSService) getService()).onAuthFailure(acc);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Hands a new message to the service's handleNewMessage. An unbound service gets one delayed
     * retry, and the message is not delivered if that retry also finds no service.
     */
    public void queueMessage(final Message message) {
        if (getService() != null) {
            ((FlipsiWebSService) getService()).handleNewMessage(message);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getService() != null) {
                        ((FlipsiWebSService) getService()).handleNewMessage(message);
                    }
                }
            }, 1000);
        }
    }


    /**
     * Implemented by callers of setReadyListener. It is called on the main thread after
     * authAllEnabledAccounts has run on the newly bound service.
     */
    public interface OnServiceReadyListener {
        void onServiceReady(FlipsiWebSService service);
    }
}
