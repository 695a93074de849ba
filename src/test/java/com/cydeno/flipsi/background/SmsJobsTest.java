/*
 * Covers SMS as network 13. Before each test the SmsStore provider takes the place of the phone's
 * SMS store; rows are inserted into it as the system would, and SMS_RECEIVED or SMS_DELIVER
 * intents with hand-built PDUs are broadcast to the app. The tests check that an incoming SMS
 * becomes a new_message broadcast only while an enabled SMS account exists, that it brings up a
 * service that is not yet running, and that a new number's thread appears in the open messages
 * list. Except in the default-app case, each broadcast text has a matching row stored first, since
 * the receiver reads the SMS back from the store.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** SMS as net 13, read from the phone's SMS store; incoming SMS reach the app as new messages. */
public class SmsJobsTest extends BackgroundTestBase {

    /**
     * The one sender for every SMS: smsReceived encodes it into the PDU and storeAsTheSystemDoes
     * writes it as the row's address, so both name the same thread.
     */
    private static final String PHONE = "+15550123456";

    @Before
    public void installSmsStore() {
        Robolectric.setupContentProvider(SmsStore.class, "sms");
    }

    @Test
    public void anIncomingSmsWithAnEnabledSmsAccountIsQueuedAsANewMessage() {
        Account sms = account(13, "15550100999", null);
        connect(0, sms);
        List<Intent> newMessages = listen("new_message");
        // Two rows end up in one thread; the broadcast's text matches the later row, and the
        // message must come from PHONE as an inbound message of network 13.
        storeAsTheSystemDoes("Earlier text", 1000L);
        storeAsTheSystemDoes("Meet at the station", 2000L);

        app.sendBroadcast(smsReceived("Meet at the station"));
        waitFor("new_message", size(newMessages, 1));
        Message message = newMessages.get(0).getParcelableExtra("message");
        assertEquals("Meet at the station", message.getBody());
        assertEquals(13, message.getNetworkId());
        assertFalse(message.isOutbox());
        assertEquals(PHONE, message.getFromId());
    }

    @Test
    public void anIncomingSmsWithoutAnEnabledSmsAccountIsNotQueued() {
        Account sms = account(13, "15550100999", null);
        connect(0, sms);
        storeAsTheSystemDoes("Earlier text", 1000L);
        // the SMS dialog in the app's cache, as the dialogs list left it, before SMS is turned off
        final java.util.concurrent.atomic.AtomicReference<List<com.cydeno.flipsi.objects.Dialog>> dialogs =
                new java.util.concurrent.atomic.AtomicReference<>();
        // Loading network 13's dialogs through DialogSource fills the app's cache with the single
        // SMS thread before the account is disabled; the callback's list reaches the test through
        // an AtomicReference.
        com.cydeno.flipsi.data.DialogSource.create(13, app).loadDialogs(0L, 30L, new com.cydeno.flipsi.listener.DialogsCallback() {
            public void onDialogsLoaded(List<com.cydeno.flipsi.objects.Dialog> loaded) {
                dialogs.set(loaded);
            }
        });
        assertEquals(1, await("the SMS dialogs", dialogs).size());
        // The disabled account is saved to storage, so the receiver finds it disabled when the SMS
        // arrives.
        sms.setEnabled(false);
        assertTrue(com.cydeno.flipsi.data.AccountStorage.saveAccount(sms, app));
        // Listening starts only here, so only broadcasts from the two SMS below are counted.
        List<Intent> newMessages = listen("new_message");
        storeAsTheSystemDoes("Meet at the station", 2000L);

        app.sendBroadcast(smsReceived("Meet at the station"));
        idle();
        // a read-back of the SMS by the receiver runs on AsyncTask's serial queue; a task queued
        // after it ends after the receiver's callback has run
        final java.util.concurrent.atomic.AtomicReference<Boolean> read = new java.util.concurrent.atomic.AtomicReference<>();
        new android.os.AsyncTask<Void, Void, Void>() {
            // doInBackground has nothing to do; only the moment onPostExecute runs matters.
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                read.set(true);
            }
        }.execute();
        await("the receiver's callback", read);

        // with the account enabled a later SMS takes the same path; had the first been queued,
        // it would have reached the app before this one
        sms.setEnabled(true);
        assertTrue(com.cydeno.flipsi.data.AccountStorage.saveAccount(sms, app));
        storeAsTheSystemDoes("Running late", 3000L);
        app.sendBroadcast(smsReceived("Running late"));
        waitFor("new_message", size(newMessages, 1));
        // After the wait, idle gives a late broadcast for the first SMS one last chance to arrive;
        // exactly one message, with the text "Running late", shows the first SMS was dropped.
        idle();
        assertEquals(1, newMessages.size());
        assertEquals("Running late", ((Message) newMessages.get(0).getParcelableExtra("message")).getBody());
    }

    @Test
    public void anSmsArrivingBeforeTheServiceRunsIsQueuedOnceItIsReady() {
        // The SMS account is only saved and the service is not running, so the receiver itself
        // must bring the service up and connect it.
        assertTrue(com.cydeno.flipsi.data.AccountStorage.saveAccount(account(13, "15550100999", null), app));
        List<Intent> newMessages = listen("new_message");
        storeAsTheSystemDoes("Wake up", 3000L);
        assertFalse(manager.isServiceRunning());

        app.sendBroadcast(smsReceived("Wake up"));
        waitFor("new_message", size(newMessages, 1));
        assertEquals("Wake up", ((Message) newMessages.get(0).getParcelableExtra("message")).getBody());
        assertTrue(manager.isServiceConnected());
    }

    @Test
    public void anSmsFromANewNumberShowsItsThreadInTheOpenMessagesList() {
        newThreadShown(false);
    }

    @Test
    public void anSmsFromANewNumberShowsItsThreadWhenTheAppIsTheDefaultSmsApp() {
        // This shadow setting makes the app the default SMS package, so newThreadShown sends
        // SMS_DELIVER, and the repository is told to stop once the check is done.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        newThreadShown(true);
        ContentRepository.getInstance(app).shouldStop();
    }

    /** As the default SMS app, SMS_DELIVER comes and the app stores the SMS; else the system stores it. */
    private void newThreadShown(boolean asDefaultApp) {
        // SMS account on network 13 for the list to show.
        connect(0, account(13, "15550100999", null));
        // a new thread's dialog is made in the app's RoboSpice service, bound as Android binds it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlipsRequestService.class),
                Robolectric.buildService(FlipsRequestService.class).create().get().onBind(new Intent(app, FlipsRequestService.class)));
        // The binding is set up before the activity opens, so any bind to FlipsRequestService from
        // then on gets that service's binder.
        final MainActivity main = openMainActivity();
        // The empty text only shows once the list has loaded with no thread, so any row that
        // appears later must be the new thread.
        waitFor("the empty Messages list", new Callable<Boolean>() {
            public Boolean call() {
                View empty = main.findViewById(R.id.tvEmptyText);
                return empty != null && empty.getVisibility() == View.VISIBLE;
            }
        });
        final RecyclerView rows = (RecyclerView) main.findViewById(R.id.messagesList);
        Intent sms = smsReceived("Hello from a new number");
        // As default app the intent becomes SMS_DELIVER and nothing is stored ahead, since the app
        // stores the SMS itself; otherwise the row is stored first, as the system does before
        // sending SMS_RECEIVED.
        if (asDefaultApp) {
            sms.setAction(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        } else {
            storeAsTheSystemDoes("Hello from a new number", 4000L);
        }
        app.sendBroadcast(sms);
        waitFor("the new thread in the list", new Callable<Boolean>() {
            public Boolean call() {
                // The list is laid out by hand on each check, as with the background grid, since
                // RecyclerView makes rows only during layout; shows then looks for PHONE in them.
                rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 480, 800);
                return shows(rows, PHONE);
            }
        });
    }

    private void storeAsTheSystemDoes(String body, long date) {
        // No thread id is given, so SmsStore.insert assigns one from the address.
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, PHONE);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
    }

    /** SMS_RECEIVED as the radio sends it: one GSM SMS-DELIVER PDU from PHONE. */
    private static Intent smsReceived(String text) {
        // Bytes follow the GSM SMS-DELIVER layout in order: service centre, first octet, sender
        // address, protocol id, coding scheme, timestamp, user data length and the packed text.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER
        // The plus sign is dropped; the address length counts digits, not bytes, which is 11 for
        // PHONE.
        String digits = PHONE.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        // Digits are semi-octets: an odd count is padded with F, and each pair is written low
        // digit first, so "15" becomes 0x51 and the final "6F" becomes 0xF6.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        // The service centre timestamp always takes seven octets.
        byte[] time = {0x62, 0x21, 0x51, (byte) 0x80, 0x30, 0x00, 0x00};
        pdu.write(time, 0, time.length);
        // With the 7-bit alphabet, the user data length counts characters (septets), not octets.
        pdu.write(text.length());
        // Packing appends each character's low 7 bits above the pending bits and writes a byte
        // whenever 8 or more are pending; for "He", 0x48 then 0x65 gives 0x32C8 with 14 bits, so
        // 0xC8 is written and 0x32 stays with 6 bits.
        int bits = 0;
        int accumulator = 0;
        for (char c : text.toCharArray()) {
            accumulator |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(accumulator & 0xff);
                accumulator >>>= 8;
                bits -= 8;
            }
        }
        // Bits left over at the end are written as one last partly filled byte.
        if (bits > 0) pdu.write(accumulator & 0xff);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // pdus holds an array of PDUs, here just one, and format "3gpp" selects GSM parsing when
        // the PDU is decoded.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    /** The phone's SMS store (content://sms) as far as the app uses it: one table, one thread per address. */
    public static class SmsStore extends ContentProvider {

        /**
         * SQLiteDatabase.create(null) makes a database with no file, so every provider set up
         * before a test starts with an empty table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names match the Telephony.Sms names the app reads; read defaults to 0 and
            // status to -1.
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                    + " body TEXT, creator TEXT, date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!uri.getPathSegments().isEmpty()) {
                selection = "_id=" + ContentUris.parseId(uri);
            }
            // A null selection stays null and returns every row; any other is passed on, wrapped
            // in parentheses.
            return db.query("sms", projection, selection == null ? null : "(" + selection + ")", selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // An address already in the table reuses its thread id, and a new one gets the highest
            // thread id plus one, or 1 in an empty table: PHONE's first SMS gets thread 1, its
            // later ones also 1, and another number then gets 2.
            if (!values.containsKey(Telephony.Sms.THREAD_ID)) {
                Cursor thread = db.rawQuery("SELECT IFNULL((SELECT thread_id FROM sms WHERE address=?),"
                        + " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))", new String[]{values.getAsString(Telephony.Sms.ADDRESS)});
                thread.moveToFirst();
                values.put(Telephony.Sms.THREAD_ID, thread.getLong(0));
                thread.close();
            }
            // The new row's id is appended to the insert URI, which makes it a URI that query
            // reads as a single-row lookup.
            return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Update and delete ignore the URI and apply the selection to the whole table.
            return db.update("sms", values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("sms", selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any URI.
            return null;
        }
    }
}
