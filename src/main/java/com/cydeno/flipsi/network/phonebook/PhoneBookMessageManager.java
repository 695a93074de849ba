/*
 * Reads and writes the device SMS provider so that text-message threads appear as dialogs and
 * messages of network id 13 under account id "phonebook". The read paths (loadDialogs to
 * fetchDialogs, and syncMessages or fetchMessages to the four-argument fetchMessages) query
 * Sms.CONTENT_URI on an AsyncTask, map rows into Dialog and Message objects, store the results
 * through the shared DB helper, then pass them to callbacks on the main thread. Sending first
 * resolves a phone address in the background, then registers receivers for the "sent" and
 * "deliver" broadcasts, and then hands the split body to SmsManager; those receivers either record
 * the message or mark it delivered. Provider thread ids are used as dialog ids throughout,
 * outgoing messages carry "itsme" as sender, and times are converted between provider milliseconds
 * and message seconds.
 */
package com.cydeno.flipsi.network.phonebook;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Telephony.Sms;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.listener.DialogsCallback;
import com.cydeno.flipsi.listener.MessagesCallback;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog source backed by the SMS content provider: every public operation runs its provider work
 * on an AsyncTask and reports through the callback passed in.
 */
public class PhoneBookMessageManager extends DialogSource {

    /**
     * Account stored for network id 13; stays null when AccountStorage has none, and isAvailable
     * then returns false.
     */
    private final Account account;

    /**
     * Loads the network 13 account once; own uid is only set when such an account exists, so
     * getMyUid stays unset otherwise.
     */
    public PhoneBookMessageManager(Context context) {
        super(context);
        account = AccountStorage.getInstance(context).getAccountByNetId(13);
        if (account != null) {
            setMyUid(account.getUid());
        }
    }

    /**
     * True only when the account exists and is enabled; the read and send methods do not check
     * this themselves.
     */
    public boolean isAvailable() {
        return account != null && account.isEnabled();
    }

    /**
     * Loads one page of a thread found by phone address rather than by thread id, storing both the
     * contact and the messages locally before delivering a copy of the list.
     */
    public void fetchMessages(final String address, final long offset, final long count, final MessagesCallback callback) {
        new AsyncTask<Void, Void, List<Message>>() {
            @Override
            protected void onPostExecute(List<Message> messages) {
                super.onPostExecute(messages);
                // Receives null both when no thread matches the address and when storing fails, so
                // callers cannot tell those two cases apart.
                callback.onDataLoaded(messages, null, false);
            }

            @Override
            protected List<Message> doInBackground(Void... params) {
                // Exact address match only; no number normalisation is tried here, unlike the
                // fallback lookups in syncMessages.
                String dialogId = getThreadIdFromAddress(address, context);
                if (dialogId == null) {
                    return null;
                }
                // Calls the four-argument fetchMessages of the outer class, with isChat false
                // since an SMS thread found by one address is treated as a one-to-one dialog.
                MessageResult messagesResult = fetchMessages(dialogId, offset, count, false);
                try {
                    // the sender is the thread's member the messages list shows
                    FlipsiWebSManager.getInstance(context).getDbHelper().createOrUpdateInDatabase(new ContactsPhoneBookManager(context).getUserByPhone(address), User.class);
                    // The MessageResult is stored before the list is copied, so the caller gets a
                    // new ArrayList and not the list the stored result holds.
                    FlipsiWebSManager.getInstance(context).getDbHelper().createOrUpdateInDatabase(messagesResult, MessageResult.class);
                    return new ArrayList<Message>(messagesResult.getMessages());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Resolves a thread id to its address off the main thread; the callback gets null when the
     * thread has no rows, since onRequestFailure is never called.
     */
    public void fetchAddressForThread(final String threadId, final RequestCallback<String> threadCallback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(String address) {
                super.onPostExecute(address);
                threadCallback.onRequestSuccess(address);
            }

            @Override
            protected String doInBackground(Void... params) {
                return getAddressFromThreadId(threadId, context);
            }
        }.execute();
    }

    /**
     * Returns the THREAD_ID of the newest row whose ADDRESS equals the given string, or null when
     * none matches or the query returns no cursor.
     */
    private static String getThreadIdFromAddress(String address, Context context) {
        String result = null;
        LogUtils.log("MessagePhoneBookManager getThreadIdFromAddress address=" + address);

        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{
              Sms.THREAD_ID, Sms.ADDRESS
        };
        // The address is quoted with sqlEscapeString because it goes straight into the selection,
        // and "LIMIT 1" rides on the sort-order argument because the query call has no separate
        // limit parameter; with the inbox default order this picks the most recent row.
        Cursor cursor = contentResolver.query(Sms.CONTENT_URI, projection,
                Sms.ADDRESS + "=" + DatabaseUtils.sqlEscapeString(address), null,
                Sms.Inbox.DEFAULT_SORT_ORDER + " LIMIT 1");
        if (cursor != null && cursor.moveToFirst()) {

            // Column 0 is THREAD_ID as listed in the projection; the cursor is only closed on this
            // success path.
            result = cursor.getString(0);
            cursor.close();
        }
        LogUtils.log("MessagePhoneBookManager getThreadIdFromAddress result threadId=" + result);
        return result;
    }

    /**
     * Mirror of getThreadIdFromAddress: filters by THREAD_ID and reads ADDRESS from the newest row
     * of that thread.
     */
    private static String getAddressFromThreadId(String threadId, Context context) {
        String result = null;
        LogUtils.log("MessagePhoneBookManager getAddressFromThreadId threadId=" + threadId);
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{
              Sms.THREAD_ID, Sms.ADDRESS
        };
        Cursor cursor = contentResolver.query(Sms.CONTENT_URI, projection,
                Sms.THREAD_ID + "=" + DatabaseUtils.sqlEscapeString(threadId), null,
                Sms.Inbox.DEFAULT_SORT_ORDER + " LIMIT 1");
        if (cursor != null && cursor.moveToFirst()) {

            // Column 1 is ADDRESS; a thread whose newest row has a null address yields null here,
            // the same as a missing thread.
            result = cursor.getString(1);
            cursor.close();
        }
        LogUtils.log("MessagePhoneBookManager getAddressFromThreadId result address=" + result);
        return result;
    }

    /**
     * Loads a page of messages either by thread id or, when dialogId is null, by resolving user_id
     * to a contact phone and then to a thread.
     */
    @Override
    public void syncMessages(final String dialogId, final String user_id, final long offset, final long count, final boolean isChat, final MessagesCallback callback) {
        LogUtils.log("MessagePhoneBookManager getMessages dialogId=" + dialogId + " user_id=" + user_id + " count=" + count + " offset=" + offset);
        // With neither id there is nothing to look up, so the callback fires synchronously on the
        // caller's thread with null instead of after an AsyncTask.
        if (dialogId == null && user_id == null) {
            callback.onDataLoaded(null, null, false);
            return;
        }
        new AsyncTask<Void, Void, List<Message>>() {
            @Override
            protected void onPostExecute(List<Message> messages) {
                super.onPostExecute(messages);
                callback.onDataLoaded(messages, null, false);
            }

            @Override
            protected List<Message> doInBackground(Void... params) {
                String mDialogId = dialogId;
                // Only the user path needs resolving; a given dialogId is used as the thread id
                // without checking that it exists.
                if (dialogId == null) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(user_id);
                    List<User> users = new ContactsPhoneBookManager(context).getUsersByPhones(ids);
                    // No contact for user_id gives null, which differs from the empty list
                    // returned below when the contact exists but has no SMS thread.
                    if (users.size() <= 0) {
                        return null;
                    }
                    String address = users.get(0).getPhone();
                    mDialogId = getThreadIdFromAddress(address, context);
                    if (mDialogId == null) {
                        ContentResolver contentResolver = context.getContentResolver();
                        // The stored phone may be written differently from the provider's ADDRESS,
                        // so the number is looked up through ContactsPhoneBookManager and the
                        // thread search is retried with the result.
                        String findNumber = ContactsPhoneBookManager.lookupNumber(address, contentResolver);
                        if (findNumber != null) {
                            mDialogId = getThreadIdFromAddress(findNumber, context);
                            LogUtils.log("MessagePhoneBookManager getMessages4_2");
                        }
                        if (mDialogId == null) {
                            // Second fallback with the extra true flag passed to lookupNumber,
                            // tried only when the first lookup found no thread.
                            findNumber = ContactsPhoneBookManager.lookupNumber(address, true, contentResolver);
                            LogUtils.log("MessagePhoneBookManager getMessages4_3");
                            if (findNumber != null) {
                                mDialogId = getThreadIdFromAddress(findNumber, context);
                                LogUtils.log("MessagePhoneBookManager getMessages4_4");
                            }
                        }
                        if (mDialogId == null) {
                            // An empty list tells the caller the contact exists but no SMS thread
                            // was found, so the screen can show an empty conversation.
                            return new ArrayList<>();
                        }
                    }
                }
                // isChat is passed through into the Dialog that fetchMessages builds, and is
                // stored with the result.
                MessageResult messagesResult = fetchMessages(mDialogId, offset, count, isChat);
                try {
                    FlipsiWebSManager.getInstance(context).getDbHelper().createOrUpdateInDatabase(messagesResult, MessageResult.class);
                    return new ArrayList<Message>(messagesResult.getMessages());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    @Override
    public MessageResult fetchMessages(String dialogId, long offset, long count, boolean isChat) {
        LogUtils.log("MessagePhoneBookManager getMessagesSync " + dialogId + " count=" + count + " offset=" + offset);

        MessageResult messageResult = new MessageResult();

        messageResult.setNetworkId(13);
        messageResult.setWithId(dialogId);
        messageResult.setRequestCount(count);
        messageResult.setRequestOffset(offset);

        // The Dialog uses the fixed own id "itsme" and account "phonebook" that every message
        // built in this class also carries, so sender checks elsewhere can compare against the
        // same string.
        Dialog dialog = new Dialog();
        dialog.setDialogId(dialogId);
        dialog.setMyId("itsme");
        dialog.setNetworkId(13);
        dialog.setAccId("phonebook");
        dialog.setChat(isChat);
        // Kicked and unread are set to -1 here rather than computed, since this path counts
        // neither.
        dialog.setKicked(-1);
        dialog.setUnread(-1);
        messageResult.setDialog(dialog);

        final List<Message> messages = new ArrayList<>();
        messageResult.setMessages(messages);

        int totalCount = 0;
        ContentResolver contentResolver = context.getContentResolver();

        // Separate COUNT(*) query over the whole thread, so hasMore can be computed independently
        // of the page size.
        String[] projectionTotal = new String[]{
              "COUNT(*)"
        };
        Cursor loadCountCursor = null;
        try {
            // A SQLiteException from the provider is printed and swallowed; totalCount then stays
            // 0.
            loadCountCursor = contentResolver.query(Sms.CONTENT_URI, projectionTotal,
                    Sms.THREAD_ID + "=" + DatabaseUtils.sqlEscapeString(dialogId), null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (loadCountCursor != null && loadCountCursor.moveToFirst()) {
            totalCount = loadCountCursor.getInt(0);
            loadCountCursor.close();
        }

        String[] projection = new String[]{
              Sms._ID, Sms.THREAD_ID, Sms.DATE, Sms.BODY, Sms.ADDRESS, Sms.READ, Sms.STATUS, Sms.TYPE
        };
        Cursor cursor = null;
        try {
            // Paging is appended to the sort order, for example count 20 and offset 40 gives
            // "LIMIT 20 OFFSET 40" and returns the 41st to 60th rows in the inbox default order.
            cursor = contentResolver.query(Sms.CONTENT_URI, projection,
                    Sms.THREAD_ID + "=" + DatabaseUtils.sqlEscapeString(dialogId), null,
                    Sms.Inbox.DEFAULT_SORT_ORDER + " LIMIT " + count + " OFFSET " + offset);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst()) {

            LogUtils.log("MessagePhoneBookManager getMessagesSync onResult load_count=" + cursor.getCount() + " total=" + totalCount);

            // columnRead is looked up but not used when building messages on this path.
            int columnId = cursor.getColumnIndex(Sms._ID);
            int columnTime = cursor.getColumnIndex(Sms.DATE);
            int columnBody = cursor.getColumnIndex(Sms.BODY);
            int columnPhone = cursor.getColumnIndex(Sms.ADDRESS);
            int columnRead = cursor.getColumnIndex(Sms.READ);
            int columnState = cursor.getColumnIndex(Sms.STATUS);
            int columnType = cursor.getColumnIndex(Sms.TYPE);

            User user = null;
            // The ADDRESS of the first row stands for the whole thread: one contact is looked up
            // once and used as the sender of every incoming message in the page.
            String address = cursor.getString(columnPhone);
            if (address != null) {
                user = new ContactsPhoneBookManager(context).getUserByPhone(address);
                // Sets the dialog's member ids to that single contact uid; if the first row's
                // address is null, no messages are added and the totals stay unset.
                dialog.setUsersIds(user.getUid());

                do {
                    Message message = new Message();
                    message.setId(cursor.getString(columnId));
                    message.setDialogId(dialog.getDialogId());
                    message.setAccId("phonebook");
                    message.setNetworkId(13);
                    message.setBody(cursor.getString(columnBody));
                    // Provider dates are milliseconds and Message times are seconds, for example
                    // 1500000000123 becomes 1500000000.
                    message.setCreateTime(cursor.getLong(columnTime) / 1000);
                    // Any type other than MESSAGE_TYPE_INBOX, such as sent, outbox or draft,
                    // counts as outgoing.
                    message.setOutbox(cursor.getInt(columnType) != Sms.MESSAGE_TYPE_INBOX);
                    int state;
                    // Provider delivery status maps to app states: complete becomes read, failed
                    // becomes error, and pending or any other value, including no status, becomes
                    // delivered. markMessageDelivered writes STATUS_COMPLETE, which this mapping
                    // then shows as read.
                    switch (cursor.getInt(columnState)) {
                        case Sms.STATUS_COMPLETE:
                            state = Message.STATE_READ;
                            break;
                        case Sms.STATUS_PENDING:
                            state = Message.STATE_DELIVERED;
                            break;
                        case Sms.STATUS_FAILED:
                            state = Message.STATE_ERROR;
                            break;
                        default:
                            state = Message.STATE_DELIVERED;
                            break;
                    }
                    message.setState(state);

                    // Outgoing messages use the fixed "itsme" id; incoming ones use the contact
                    // uid found above.
                    message.setFromId(message.isOutbox() ? "itsme" : user.getUid());

                    messages.add(message);

                } while (cursor.moveToNext());
                cursor.close();

                messageResult.setTotalCount(totalCount);
                // loadCount counts everything up to the end of this page, for example offset 20
                // with 15 rows gives 35.
                messageResult.setLoadCount(messages.size() + (int) offset);
                // With that example and a total of 35, 15 plus 20 is not less than 35, so hasMore
                // is false; a total of 50 would give true.
                messageResult.setHasMore(messages.size() + offset < totalCount);
            }
        }

        return messageResult;
    }

    @Override
    public void loadDialogs(final long offset, final long count, final DialogsCallback callback) {
        LogUtils.log("MessagePhoneBookManager getDialogs offset=" + offset);
        new AsyncTask<Void, Void, List<Dialog>>() {
            @Override
            protected void onPostExecute(List<Dialog> dialogs) {
                super.onPostExecute(dialogs);
                callback.onDialogsLoaded(dialogs);
                LogUtils.log("MessagePhoneBookManager getDialogs onPostExecute1");
            }

            @Override
            protected List<Dialog> doInBackground(Void... params) {
                DialogResult dialogsResult = fetchDialogs(offset, count);
                try {
                    FlipsiWebSManager.getInstance(context).getDbHelper().createOrUpdateInDatabase(dialogsResult, DialogResult.class);
                    return new ArrayList<Dialog>(dialogsResult.getDialogList());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Null reaches onDialogsLoaded when storing fails, even though the provider query
                // may have succeeded.
                return null;
            }
        }.execute();
    }

    @Override
    public DialogResult fetchDialogs(long offset, long count) {
        final DialogResult dialogsResult = new DialogResult();

        dialogsResult.setNetworkId(13);

        final List<Dialog> dialogs = new ArrayList<>();
        dialogsResult.setDialogList(dialogs);

        final ContentResolver cr = context.getContentResolver();

        // MAX(date) aliased back to "date" lets the grouped query expose the newest time under the
        // same column name the reading code looks up.
        String[] projection = new String[]{
              Sms._ID, Sms.THREAD_ID, "MAX(" + Sms.DATE + ") AS date",
              Sms.BODY, Sms.ADDRESS, Sms.READ, Sms.STATUS, Sms.TYPE
        };

        Cursor cursor = null;
        try {
            // The selection closes the provider's WHERE parenthesis to append a GROUP BY clause
            cursor = cr.query(Sms.CONTENT_URI, projection,
                    Sms.THREAD_ID + ") AND " + Sms.ADDRESS + " IS NOT NULL GROUP BY (" + Sms.THREAD_ID,
                    null, Sms.Inbox.DEFAULT_SORT_ORDER + " LIMIT " + count + " OFFSET " + offset);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        // When the query fails or returns no rows, the result keeps only its network id and an
        // empty dialog list; load counts and paging fields stay unset.
        if (cursor != null && cursor.moveToFirst()) {
            LogUtils.log("MessagePhoneBookManager getDialogs count=" + cursor.getCount());

            int columnId = cursor.getColumnIndex(Sms._ID);
            int columnThreadId = cursor.getColumnIndex(Sms.THREAD_ID);
            int columnTime = cursor.getColumnIndex(Sms.DATE);
            int columnBody = cursor.getColumnIndex(Sms.BODY);
            int columnPhone = cursor.getColumnIndex(Sms.ADDRESS);
            int columnRead = cursor.getColumnIndex(Sms.READ);
            int columnState = cursor.getColumnIndex(Sms.STATUS);
            int columnType = cursor.getColumnIndex(Sms.TYPE);
            User user;
            List<User> usersAll = new ArrayList<>();
            ContactsPhoneBookManager pManager = new ContactsPhoneBookManager(context);
            do {
                // A contact is looked up per row, so a thread whose address matches no saved
                // contact still relies on getUserByPhone returning a User.
                user = pManager.getUserByPhone(cursor.getString(columnPhone));

                Dialog dialog = new Dialog();
                dialog.setNetworkId(13);
                dialog.setAccId("phonebook");
                dialog.setDialogId(cursor.getString(columnThreadId));
                String user_id = user.getUid();
                dialog.setUsersIds(user_id);
                // Unread is a flag, not a count: 0 when the grouped row is read, otherwise 1.
                dialog.setUnread(cursor.getInt(columnRead) == 1 ? 0 : 1);

                Message message = new Message();
                message.setId(cursor.getString(columnId));
                message.setDialogId(dialog.getDialogId());
                message.setAccId("phonebook");
                message.setNetworkId(13);
                message.setBody(cursor.getString(columnBody));
                message.setCreateTime(cursor.getLong(columnTime) / 1000);
                message.setOutbox(cursor.getInt(columnType) != Sms.MESSAGE_TYPE_INBOX);
                int state;
                // Same status-to-state mapping as fetchMessages, so thread previews and the
                // message list agree.
                switch (cursor.getInt(columnState)) {
                    case Sms.STATUS_COMPLETE:
                        state = Message.STATE_READ;
                        break;
                    case Sms.STATUS_PENDING:
                        state = Message.STATE_DELIVERED;
                        break;
                    case Sms.STATUS_FAILED:
                        state = Message.STATE_ERROR;
                        break;
                    default:
                        state = Message.STATE_DELIVERED;
                        break;
                }
                message.setState(state);

                message.setFromId(message.isOutbox() ? "itsme" : user_id);

                // The grouped row's body, type and status become the preview message, and its time
                // also sets lastMessageDate.
                dialog.setLastMessage(message);
                dialog.setLastMessageDate(message.getCreateTime());
                dialog.setMyId("itsme");
                dialogs.add(dialog);
                // usersAll grows in step with dialogs, one contact per thread, and can hold the
                // same contact twice.
                usersAll.add(user);

            } while (cursor.moveToNext());
            cursor.close();

            dialogsResult.setUsersList(usersAll);
            // For example offset 40 with 20 rows gives a load count of 60.
            dialogsResult.setLoadCount(dialogs.size() + offset);
            // hasMore is guessed from a full page: 20 rows for count 20 gives true, even if no
            // threads remain.
            dialogsResult.setHasMore(dialogs.size() == count);
            if (dialogs.size() > 0) {
                // The last dialog in the default order is stored as lastDialogDate, giving callers
                // the date of the final row in this page.
                dialogsResult.setLastDialogDate(dialogs.get(dialogs.size() - 1).getLastMessageDate());
            }
            dialogsResult.setRequestCount(count);
            dialogsResult.setRequestOffset(offset);
        }

        return dialogsResult;
    }

    @Override
    public void sendMessageWithFiles(final Message msg, ArrayList<String> usersIds, final DialogsCallback callback) {
        LogUtils.log("MessagePhoneBookManager newDialogfromMessage1 " + usersIds);
        final Dialog dialog = new Dialog();
        dialog.setDialogId(msg.getDialogId());
        dialog.setNetworkId(msg.getNetworkId());
        dialog.setAccId("phonebook");
        dialog.setChat(msg.isGroupChat());
        dialog.setLastMessage(msg);
        dialog.setLastMessageDate(msg.getCreateTime());
        dialog.setMyId(getMyUid());
        // Without explicit ids, an incoming message lists its sender as the only member, while an
        // outgoing one starts with an empty list.
        if (usersIds == null) {
            usersIds = new ArrayList<>();
            if (!msg.isOutbox()) {
                usersIds.add(msg.getFromId());
            }
        }
        LogUtils.log("MessagePhoneBookManager newDialogfromMessage2 " + usersIds);
        // Only incoming messages mark the new dialog unread; outgoing ones keep the Dialog
        // default.
        if (!msg.isOutbox()) {
            dialog.setUnread(1);
        }
        // Users are loaded through the network 13 UserSource, and the rest of the setup runs when
        // that callback fires.
        UserSource.create(13, context)
                .loadUsersByIds(usersIds, true, new UserSource.UserListCallback() {
                    @Override
                    public void onUsersLoaded(List<User> users) {
                        dialog.setMembers(users);
                        if (users != null) {
                            // The member uids are joined with commas and no trailing comma, for
                            // example "a,b,c" for three users.
                            StringBuilder usersId = new StringBuilder();
                            for (int i = 0; i < users.size(); i++) {
                                usersId.append(users.get(i).getUid());
                                if (i != users.size() - 1) {
                                    usersId.append(",");
                                }
                            }
                            dialog.setUsersIds(usersId.toString());
                        }
                        // The name shown for the dialog comes from whichever user User.getFromUser
                        // returns for the list and the own uid; when it returns null, no name is
                        // set.
                        User user = User.getFromUser((ArrayList) users, getMyUid());
                        if (user != null) {
                            dialog.setNameChat(user.getName());
                        }
                        ArrayList<Dialog> addedDialogs = new ArrayList<>();
                        addedDialogs.add(dialog);
                        callback.onDialogsLoaded(addedDialogs);
                    }
                });
    }

    @Override
    public void sendMessage(final Message message, final RequestCallback<MessageSendResult> callback) {

        LogUtils.log("MessagePhoneBookManager sendMessage body=" + message.getBody());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPostExecute(final String address) {
                super.onPostExecute(address);
                LogUtils.log("MessagePhoneBookManager sendMessage onPostExecute address=" + address);
                // Receivers and the send are only set up once an address is known; a null address
                // fails at once without touching SmsManager.
                if (address != null) {

                    // Listens for the "sent" action that every part's PendingIntent carries; one
                    // receiver serves all parts and unregisters itself when it finishes.
                    context.registerReceiver(new BroadcastReceiver(){
                        @Override
                        public void onReceive(Context receiverContext, Intent intent) {
                            switch (getResultCode())
                            {
                                case Activity.RESULT_OK:
                                    // The part index and part count come from the extras put on
                                    // each intent below; a missing extra reads as 0.
                                    int part = intent.getIntExtra("part", 0);
                                    int parts = intent.getIntExtra("numb_parts", 0);
                                    LogUtils.log("MessagePhoneBookManager sendMessage onPostExecute onReceive RESULT_OK " + part + "/" + parts);
                                    // Waits for the last part's index, for example parts 0, 1 and
                                    // 2 of 3 trigger at part 2; earlier parts are only logged.
                                    if (part >= parts-1) {
                                        receiverContext.unregisterReceiver(this);
                                        // As the default SMS app this app writes the sent message
                                        // into the provider itself; otherwise the row is located
                                        // through a "uri" extra read from the broadcast.
                                        if (AppUtils.isDefaultSmsApp(receiverContext)) {
                                            storeMessageInSmsProvider(message, address, callback);
                                        } else {
                                            // When that extra is missing, neither success nor
                                            // failure is reported to the callback on this path.
                                            if (intent.getExtras() != null && intent.getStringExtra("uri") != null) {
                                                Uri sentMessage = Uri.parse(intent.getStringExtra("uri"));
                                                String[] projection = new String[]{
                                                      Sms._ID, Sms.THREAD_ID
                                                };
                                                ContentResolver contentResolver = context.getContentResolver();
                                                Cursor cursor = contentResolver.query(sentMessage,
                                                      projection, null, null, null);
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    String msgId = cursor.getString(0);
                                                    String threadId = cursor.getString(1);
                                                    cursor.close();
                                                    MessageSendResult result = new MessageSendResult();
                                                    result.setMessageId(msgId);
                                                    result.setDialogId(threadId);
                                                    LogUtils.log("MessagePhoneBookManager sendMessage msgId=" + msgId);
                                                    callback.onRequestSuccess(result);
                                                } else {
                                                    callback.onRequestFailure(new ServiceException("Send message FAIL. Not find sms"));
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // Any result other than RESULT_OK, for any part, unregisters the
                                // receiver and fails the whole send with the result code in the
                                // message.
                                case Activity.RESULT_CANCELED:
                                default:
                                    LogUtils.log("MessagePhoneBookManager sendMessage onPostExecute onReceive RESULT_FAIL");
                                    receiverContext.unregisterReceiver(this);
                                    callback.onRequestFailure(
                                          new ServiceException("Send message FAIL. Result code=" + getResultCode()));
                                    break;
                            }
                        }
                    }, new IntentFilter("sent"));

                    // Listens for the "deliver" broadcasts of the same parts; it takes no part in
                    // the callback and only updates the delivered state.
                    context.registerReceiver(new BroadcastReceiver(){
                        @Override
                        public void onReceive(Context receiverContext, Intent intent) {
                            switch (getResultCode())
                            {
                                case Activity.RESULT_OK:
                                    int part = intent.getIntExtra("part", 0);
                                    int parts = intent.getIntExtra("numb_parts", 0);
                                    LogUtils.log("MessagePhoneBookManager sendMessage onPostExecute onReceive deliverPI RESULT_OK " + part + "/" + parts);

                                    // Delivery counts only once the last part's report arrives,
                                    // the same test as the sent receiver.
                                    if (part >= parts-1) {
                                        markMessageDelivered(message);
                                        receiverContext.unregisterReceiver(this);
                                    }
                                    break;
                                case Activity.RESULT_CANCELED:
                                default:
                                    // A delivery failure unregisters the receiver without marking
                                    // the message or notifying the caller.
                                    receiverContext.unregisterReceiver(this);
                                    LogUtils.log("MessagePhoneBookManager sendMessage onPostExecute onReceive deliverPI RESULT_FAIL");
                                    break;
                            }
                        }
                    }, new IntentFilter("deliver"));

                    SmsManager sms = SmsManager.getDefault();
                    // divideMessage splits the body into SMS-sized parts, and the part count sets
                    // how many sent and deliver intents are built.
                    ArrayList<String> parts = sms.divideMessage(message.getBody());
                    int partCount = parts.size();
                    LogUtils.log("MessagePhoneBookManager sendMessage partCount=" + message.getBody().length() + " parts=" + partCount);
                    ArrayList<PendingIntent> sendList = new ArrayList<>(partCount);
                    ArrayList<PendingIntent> deliverList = new ArrayList<>(partCount);
                    for (int i = 0;i < partCount;i++) {

                        // Each part needs its own request code, otherwise the first part's PendingIntent is reused
                        Intent sentIntent = new Intent("sent");
                        sentIntent.putExtra("numb_parts",partCount);
                        sentIntent.putExtra("part",i);
                        // The request code is the current time cast to int plus the part index;
                        // the matching deliver intent uses the same code but a different action,
                        // so the two PendingIntents stay distinct.
                        PendingIntent sentPI = PendingIntent.getBroadcast(context,(int) System.currentTimeMillis() + i,sentIntent,PendingIntent.FLAG_ONE_SHOT);
                        sendList.add(sentPI);

                        Intent deliverIntent = new Intent("deliver");
                        deliverIntent.putExtra("numb_parts",partCount);
                        deliverIntent.putExtra("part",i);
                        // FLAG_ONE_SHOT lets each PendingIntent be sent once, one report per part.
                        PendingIntent deliverPI = PendingIntent.getBroadcast(context,(int) System.currentTimeMillis() + i, deliverIntent,PendingIntent.FLAG_ONE_SHOT);
                        deliverList.add(deliverPI);
                    }
                    // Sent and delivery intents are passed in part order, so each report carries
                    // the index of its part.
                    sms.sendMultipartTextMessage(address, null, parts, sendList, deliverList);

                } else {
                    callback.onRequestFailure(new ServiceException("Address is NULL"));
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String address = null;
                if (message.getDialogId().startsWith("user")) {
                    // substring(4) drops the four-letter "user" prefix, and the remainder is
                    // passed to getUsersByPhones as the id.
                    String userId = message.getDialogId().substring(4);
                    // Clearing the dialog id before the send means a later insertSmsRecord stores
                    // no THREAD_ID and leaves the thread to the provider.
                    message.setDialogId(null);
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(userId);
                    List<User> users = new ContactsPhoneBookManager(context).getUsersByPhones(ids);
                    if (users.size() > 0) {
                        address = users.get(0).getPhone();
                    }
                } else {
                    // An unknown thread id yields null, which onPostExecute reports as "Address is
                    // NULL".
                    address = getAddressFromThreadId(message.getDialogId(), context);
                }
                return address;
            }
        }.execute();
    }

    /**
     * Marks a sent message delivered locally and broadcasts the change, and as the default SMS app
     * also sets its provider STATUS to complete.
     */
    private void markMessageDelivered(final Message message) {
        LogUtils.log("MessagePhoneBookManager markMessageDelivered id=" + message.getId() + " dialogId=" + message.getDialogId());

        // Ids starting with "NO_ID" have no stored row, so they are skipped entirely.
        if (!message.getId().startsWith("NO_ID")) {
            FlipsiWebSManager.getInstance(context).markMessageAsRead(message.getId(), 13,
              new Handler.Callback() {
                  @Override
                  public boolean handleMessage(android.os.Message msg) {
                      // msg.what greater than 0 is taken as success, and only then is the local
                      // "read_message" broadcast sent with the message id, dialog id and network
                      // 13.
                      if (msg.what > 0) {
                          final Intent intent = new Intent("read_message");
                          intent.putExtra("messageId", message.getId());
                          intent.putExtra("dialogId", message.getDialogId());
                          intent.putExtra("netId", 13);
                          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                      }
                      // The provider update runs whether or not the local mark succeeded, but only
                      // for the default SMS app.
                      if (AppUtils.isDefaultSmsApp(context)) {
                          new AsyncTask<Void, Void, Void>() {
                              @Override
                              protected Void doInBackground(Void... params) {
                                  ContentResolver contentResolver = context.getContentResolver();
                                  ContentValues cv = new ContentValues();
                                  cv.put(Sms.STATUS, Sms.STATUS_COMPLETE);
                                  String where = Sms._ID + "=?";
                                  // Matching is by _ID alone, passed as a selection argument.
                                  contentResolver.update(Sms.CONTENT_URI, cv, where, new String[]{message.getId()});
                                  return null;
                              }
                          }.execute();
                      }
                      return false;
                  }
              });
        }
    }

    /**
     * Inserts the sent message into the SMS provider off the main thread and reports the new row's
     * id and thread id, or fails when no row could be read back.
     */
    private void storeMessageInSmsProvider(final Message message, final String address, final RequestCallback<MessageSendResult> callback) {
        LogUtils.log("MessagePhoneBookManager storeMessageInSMSProvider address=" + address);
        new AsyncTask<Void, Void, MessageSendResult>() {
            @Override
            protected void onPostExecute(MessageSendResult result) {
                super.onPostExecute(result);
                if (result != null) {
                    callback.onRequestSuccess(result);
                } else {
                    callback.onRequestFailure(new ServiceException("Fail store SMS in SmsProvider"));
                }
            }

            @Override
            protected MessageSendResult doInBackground(Void... params) {
                MessageSendResult result = null;
                String[] ids = insertSmsRecord(message, address, context);
                if (ids != null) {
                    result = new MessageSendResult();
                    result.setMessageId(ids[0]);
                    result.setDialogId(ids[1]);
                    LogUtils.log("MessagePhoneBookManager sendMessage msgId=" + ids[0] + " dialogId=" + ids[1]);
                }
                return result;
            }
        }.execute();
    }

    /**
     * Inserts one SMS row and returns its _ID and THREAD_ID as a two-element array, or null when
     * the insert or the read-back gives nothing; it is synchronous and runs inside AsyncTasks.
     */
    private static String[] insertSmsRecord(Message message, String address, Context context) {
        String[] result = null;
        ContentValues cv = new ContentValues();
        // Without a dialog id, THREAD_ID is left out so the provider assigns the thread for the
        // address.
        if (message.getDialogId() != null) {
            cv.put(Sms.THREAD_ID, message.getDialogId());
        }
        cv.put(Sms.ADDRESS, address);
        cv.put(Sms.BODY, message.getBody());
        cv.put(Sms.CREATOR, context.getPackageName());
        // Message seconds are turned back into milliseconds, and a create time of 0 falls back to
        // the current time.
        cv.put(Sms.DATE, message.getCreateTime() != 0 ? message.getCreateTime() * 1000 : System.currentTimeMillis());
        // Every inserted row is stored with READ 0, for incoming and outgoing messages alike.
        cv.put(Sms.READ, 0);
        cv.put(Sms.TYPE, message.isOutbox() ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_INBOX);
        // States SENDING and PENDING store STATUS_PENDING, and every other state stores
        // STATUS_COMPLETE.
        cv.put(Sms.STATUS, message.getState() == Message.STATE_SENDING ||
          message.getState() == Message.STATE_PENDING ? Sms.STATUS_PENDING : Sms.STATUS_COMPLETE);

        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = contentResolver.insert(Sms.CONTENT_URI, cv);

        if (uri != null) {
            LogUtils.log("MessagePhoneBookManager storeMessageInSMSProvider uri=" + uri.toString());
            String[] projection = new String[]{
                  Sms._ID, Sms.THREAD_ID
            };
            // The row is queried back by the returned URI because the provider may have filled in
            // THREAD_ID itself.
            Cursor cursor = contentResolver.query(uri,
                    projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = new String[]{
                      cursor.getString(0), cursor.getString(1)
                };
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Stores an incoming SMS, possibly several PDUs, in the provider and returns it as a Message
     * with the stored row id and thread id.
     */
    public static void handleIncomingSms(final SmsMessage[] sms, final Context context, final RequestCallback<Message> callback) {
        new AsyncTask<Void, Void, Message>() {
            @Override
            protected void onPostExecute(Message result) {
                super.onPostExecute(result);
                if (result != null) {
                    callback.onRequestSuccess(result);
                } else {
                    callback.onRequestFailure(new ServiceException("Fail store SMS in SmsProvider"));
                }
            }

            @Override
            protected Message doInBackground(Void... params) {
                String body = "";
                // All PDUs are joined in array order into one body, so a multipart message becomes
                // a single Message.
                for (SmsMessage sm : sms) {
                    body += sm.getDisplayMessageBody();
                }
                // Sender and timestamp come from the first PDU only, and an empty array would fail
                // here.
                SmsMessage message = sms[0];
                String address = message.getOriginatingAddress();
                // A new sender has no thread yet, so dialogId may be null and insertSmsRecord then
                // lets the provider create one.
                String dialogId = getThreadIdFromAddress(address, context);
                ContactsPhoneBookManager contactsPhoneBookManager = new ContactsPhoneBookManager(context);
                final User user = contactsPhoneBookManager.getUserByPhone(address);

                Message entity = new Message();
                entity.setDialogId(dialogId);
                entity.setAccId("phonebook");
                entity.setNetworkId(13);
                entity.setBody(body);
                entity.setCreateTime(message.getTimestampMillis() / 1000);
                entity.setOutbox(false);
                entity.setState(Message.STATE_DELIVERED);
                // The sender is the contact looked up by the originating address.
                entity.setFromId(user.getUid());

                // The provider's row id and thread id replace the looked-up values; a failed
                // insert yields null and the failure callback.
                String[] ids = insertSmsRecord(entity, address, context);
                if (ids != null) {
                    entity.setId(ids[0]);
                    entity.setDialogId(ids[1]);
                } else {
                    entity = null;
                }
                return entity;
            }
        }.execute();
    }

    @Override
    public void deleteMessages(final List<Message> messages, final ResultCodeCallback callback) {
        // The list must not be empty; the first message's thread scopes the whole delete, so
        // messages from other threads are left alone.
        final String dialogId = messages.get(0).getDialogId();
        final List<String> ids = new ArrayList<>();
        for (Message message : messages) {
            ids.add(message.getId());
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                LogUtils.log("MessagePhoneBookManager deleteMessages onPostExecute count=" + count);
                // The local delete runs only after the provider removed at least one row, and its
                // callback result is ignored in favour of 1.
                if (count > 0) {
                    FlipsiWebSManager.getInstance(context).deleteMessages(ids, 13,
                      new Handler.Callback() {
                          @Override
                          public boolean handleMessage(android.os.Message msg) {
                              callback.onResult(1);
                              return false;
                          }
                      });
                } else {
                    callback.onResult(0);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                ContentResolver contentResolver = context.getContentResolver();
                StringBuilder placeholders = new StringBuilder();
                // Slot 0 holds the thread id and the ids fill the rest, for example three ids give
                // four arguments.
                String[] selectionArgs = new String[ids.size() + 1];
                selectionArgs[0] = dialogId;
                for (int i = 0; i < ids.size(); i++) {
                    if (i > 0) {
                        placeholders.append(", ");
                    }
                    placeholders.append("?");
                    selectionArgs[i + 1] = ids.get(i);
                }
                // With three ids this reads "thread_id=? AND _id IN(?, ?, ?) ", keeping all values
                // out of the SQL text.
                String where = Sms.THREAD_ID + "=?" +
                          " AND " + Sms._ID + " IN(" + placeholders + ") ";
                return contentResolver.delete(Sms.CONTENT_URI, where, selectionArgs);
            }
        }.execute();
    }

    @Override
    public void deleteDialog(final Dialog dialog, final ResultCodeCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                LogUtils.log("MessagePhoneBookManager deleteDialog onPostExecute count=" + count);
                if (count > 0) {
                    FlipsiWebSManager.getInstance(context).deleteDialog(dialog.getDialogId(), 13,
                      new Handler.Callback() {
                          @Override
                          public boolean handleMessage(android.os.Message msg) {
                              callback.onResult(1);
                              return false;
                          }
                      });
                } else {
                    callback.onResult(0);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                ContentResolver contentResolver = context.getContentResolver();
                String where = Sms.THREAD_ID + "=?";
                return contentResolver.delete(Sms.CONTENT_URI, where, new String[]{dialog.getDialogId()});
            }
        }.execute();
    }

    @Override
    public void search(final String query) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPostExecute(Integer count) {
                super.onPostExecute(count);
                LogUtils.log("MessagePhoneBookManager markMessagesAsRead onPostExecute count=" + count);
                // The local mark runs only when the provider changed at least one row, with a null
                // callback so nothing waits on it.
                if (count > 0) {
                    FlipsiWebSManager.getInstance(context).markDialogAsRead(query, 13, true, null);
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                ContentResolver contentResolver = context.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(Sms.READ, 1);
                // Only inbox rows are updated; the type is written as a literal into the selection
                // while the thread id goes in as an argument.
                String where = Sms.THREAD_ID + "=? AND type=" + Sms.MESSAGE_TYPE_INBOX;
                return contentResolver.update(Sms.CONTENT_URI, cv, where, new String[]{query});
            }
        }.execute();
    }
}
