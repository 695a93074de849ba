/*
 * Runs the friends and contacts paths against the test server and the app's local store. signIn
 * connects a VK account and a second account before every test. Friend lists and profiles are
 * loaded through requests or UserSource, then checked again through the manager's cache and stored
 * users. Friend add and remove change status on the server first and in the store a little later.
 * The last test mounts the in-memory PhoneBook provider and an SMS activity so that MainActivity's
 * friends screen can list phone contacts and start an invite. The helpers turn callback-based
 * loads into blocking calls through Answer and await.
 */
package com.cydeno.flipsi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.robowebs.persistence.exception.CacheException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** The friends list and a user's profile. */
public class ContactsJobsTest extends NetworkTestBase {

    /**
     * Built in signIn with first argument 3, the same 3 that the UserSource.create(3, ...) and
     * getUsersByIds(..., 3, ...) calls in this class pass.
     */
    private Account vk;

    @Before
    public void signIn() {
        vk = account(3, "300", "vk-ivan");
        // The second account has first argument 0, matching UserSource.create(0, app) in
        // onlineUsers and the friends_0 cache key checked in cached.
        connect(2, vk, account(0, "100", "flipsi-anna"));
    }

    @Test
    public void friendsLoadAndAreReadBackFromTheCache() {
        // as FriendsFragment loads them for a VK account
        Answer<FriendsResult> answer = call(new FriendsRequest(vk), "friends_" + vk.getAccId());
        assertNull(answer.error);
        assertEquals(2, answer.result.getFriendsList().size());

        final Answer<List<User>> cached = new Answer<>();
        // The id list limits the cache read to account 3; handing adapts the Answer to the
        // manager's callback, and await blocks until it is filled.
        manager.getFriendsFromCache(new ArrayList<>(Arrays.asList(3)), handing(cached));
        await(cached);
        // friends only (not Maria, who only asked), the online one first
        assertEquals(Arrays.asList("301", "302"), uids(cached.result));
        // Checks a field of the first entry, so the result is a full stored user and not only an
        // id, and the order is the one asserted above.
        assertEquals("Olga", cached.result.get(0).getFirstName());
    }

    @Test
    public void aProfileLoadsWithItsDetailsAndIsStored() {
        // as ProfileFragment loads a user through the network's UserSource
        List<User> loaded = loadProfile("302");
        assertEquals(1, loaded.size());
        User pavel = loaded.get(0);
        assertEquals("302", pavel.getUid());
        assertEquals("Pavel", pavel.getFirstName());
        assertEquals("Busy", pavel.getStatusMsg());
        // 4 is the same stored status that accepting a request leaves in the add and remove test,
        // and 1 is what removing a friend leaves.
        assertEquals(4, pavel.getFriendStatus());

        // getUsersByIds reads the local store, so this shows that searchUsers also wrote the user
        // and did not only return it.
        List<User> stored = manager.getUsersByIds(Arrays.asList("302"), 3, null);
        assertEquals(1, stored.size());
        assertEquals("Orlov", stored.get(0).getLastName());
    }

    @Test
    public void flipsiContactsAreTheWatchedPhonesUsersAndARecentScanIsNotRepeated() {
        // no phone book here: only the fixed number is sent, which is Ben's
        List<User> first = onlineUsers();
        assertEquals(Arrays.asList("101"), uids(first));
        assertEquals("Ben", first.get(0).getFirstName());

        // the result is cached under friends_0; within 60 s nothing is asked again
        assertTrue(cached());
        // The skipped scan gives the callback an empty list rather than the cached user.
        assertEquals(0, onlineUsers().size());
    }

    @Test
    public void acceptingARequestAndRemovingAFriendChangeServerAndLocalStatus() {
        // The user must be stored before the call, because waitForStatus reads get(0) from
        // getUsersByIds and an empty result would throw.
        loadProfile("303");
        // The add goes through resolveUserWithKey with a null key, and the server's text reply is
        // compared whole.
        assertEquals("Sucess code 2", friendCall("303", true));
        waitForStatus("303", 4);

        loadProfile("302");
        assertEquals("Sucess code 1", friendCall("302", false));
        waitForStatus("302", 1);

        FriendsResult friends = call(new FriendsRequest(vk), null).result;
        // After both calls the server lists the accepted user and no longer lists the removed one,
        // in that order.
        assertEquals(Arrays.asList("301", "303"), uids(new ArrayList<>(friends.getFriendsList())));

        // removing someone who is no friend fails
        assertEquals("error", friendCall("302", false));
    }

    @Test
    public void withSmsConnectedFriendsListsThePhoneBookAndInvitesByTheSmsComposer() {
        // This account is saved straight to AccountStorage rather than connected through the
        // server, and the assert checks that the save succeeded.
        assertTrue(AccountStorage.saveAccount(account(13, "999", null), app));
        // Mounts PhoneBook under the contacts authority, so the inserts below and the app's
        // ContactsContract queries reach the same in-memory table.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // The index of each contact here is the index of its row in rows below.
        final String[][] contacts = {{"Alice Brown", "+15550101001"}, {"Carl Diaz", "+15550101002"}, {"Eva Fox", "+15550101003"}};
        for (String[] contact : contacts) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, contact[0]);
            values.put(Phone.NUMBER, contact[1]);
            app.getContentResolver().insert(Phone.CONTENT_URI, values);
        }
        // the phone's SMS app
        ComponentName composer = new ComponentName("com.example.sms", "com.example.sms.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer);
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        smsto.addDataScheme("smsto");
        // Without an activity that takes ACTION_SENDTO with the smsto scheme, the invite would
        // have no target; CATEGORY_DEFAULT is needed because implicit startActivity intents only
        // match filters that carry it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, smsto);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The friends fragment loads its list asynchronously, so the rows are polled for rather
        // than read once.
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.FRIENDS, main.getFragmentManager());
        final View[] rows = new View[contacts.length];
        waitFor("the contacts in Friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
                if (list == null) return false;
                // Measures and lays out the list by hand at 480 by 1600, because RecyclerView
                // creates its child rows only during layout; without this, getChildCount stays at
                // 0.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 1600);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tvName);
                    for (int c = 0; name != null && c < contacts.length; c++) {
                        // A row is kept only when its tvName text equals a contact's display name,
                        // so rows[c] is the row for contacts[c].
                        if (contacts[c][0].contentEquals(name.getText())) rows[c] = list.getChildAt(i);
                    }
                }
                // All three rows must be found; while any is missing, waitFor keeps polling.
                return rows[0] != null && rows[1] != null && rows[2] != null;
            }
        });
        // The middle contact, index 1, is the one whose share button is checked and clicked.
        assertEquals(View.VISIBLE, rows[1].findViewById(R.id.btnShare).getVisibility());

        rows[1].findViewById(R.id.btnShare).performClick();
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("smsto", invite.getData().getScheme());
        // The scheme-specific part is the text after "smsto:", so the invite goes to the contact's
        // number and not to the name.
        assertEquals("+15550101002", invite.getData().getSchemeSpecificPart());
    }

    /** The local status is written in the background after the answer. */
    private void waitForStatus(final String uid, final int status) {
        // Polls the stored row for account 3 until its friend status equals status, which covers
        // the write that follows the server's answer.
        waitFor("friend status " + status + " of " + uid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getUsersByIds(Arrays.asList(uid), 3, null).get(0).getFriendStatus() == status;
            }
        });
    }

    private List<User> onlineUsers() {
        return users(callback -> UserSource.create(0, app).loadOnlineUsers(callback));
    }

    private boolean cached() {
        try {
            // The 60000 ms maximum age is the 60 s window named in the scan test; CacheException
            // becomes an AssertionError so that callers need no throws clause.
            return manager.isInCache(FriendsResult.class, "friends_0", 60000L);
        } catch (CacheException e) {
            throw new AssertionError(e);
        }
    }

    private List<User> loadProfile(String uid) {
        // searchUsers is called with the uid as its query, and the loaded list is what the tests
        // then check.
        return users(callback -> UserSource.create(3, app).searchUsers(uid, callback));
    }

    /** Hands the load a callback and waits for the users it gives. */
    private List<User> users(Consumer<UserSource.UserListCallback> load) {
        final Answer<List<User>> loaded = new Answer<>();
        // The callback sets result first and done second, so whoever sees done also finds the
        // list.
        load.accept(users -> {
            loaded.result = users;
            loaded.done = true;
        });
        await(loaded);
        return loaded.result;
    }

    /** As ProfileFragment adds (resolveUserWithKey) or removes (resolveUser) a friend. */
    private String friendCall(String uid, boolean add) {
        final Answer<String> answer = new Answer<>();
        UserSource.StringCallback callback = new UserSource.StringCallback() {
            @Override
            public void onResult(String text) {
                answer.result = text;
                answer.done = true;
            }
        };
        // true adds a friend through resolveUserWithKey with no key; false removes one through
        // resolveUser.
        if (add) {
            UserSource.create(3, app).resolveUserWithKey(uid, null, callback);
        } else {
            UserSource.create(3, app).resolveUser(uid, callback);
        }
        await(answer);
        return answer.result;
    }

    /** The phone's contacts (ContactsContract) as far as the app reads them: one row per number. */
    public static class PhoneBook extends ContentProvider {

        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so the contacts are lost when the provider
            // goes away.
            db = SQLiteDatabase.create(null);
            // The columns are named by the Phone constants, so the projections and selections the
            // app builds from those constants match this table.
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, " + Phone.DISPLAY_NAME + " TEXT, "
                    + Phone.NUMBER + " TEXT, " + Phone.PHOTO_THUMBNAIL_URI + " TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The uri is ignored, so every ContactsContract uri reads the same phones table with
            // the caller's projection, selection and sort order.
            return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended, as ContentResolver.insert
            // callers expect.
            return ContentUris.withAppendedId(uri, db.insert("phones", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Update, delete and getType change nothing and report no rows or type.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Keeps the users' order, so comparing the result with Arrays.asList checks order as well as
     * membership.
     */
    static List<String> uids(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User user : users) {
            ids.add(user.getUid());
        }
        return ids;
    }
}
