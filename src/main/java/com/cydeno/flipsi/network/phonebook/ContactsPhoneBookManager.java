/*
 * Serves the phone's contacts as users of network 13, and createUser builds every user with the
 * number as uid and phone. Contact queries run on background AsyncTasks, which hand their lists to
 * callbacks on the main thread. Lookups by number go through the PhoneLookup filter and fall back
 * to a user named by the number. loadOnlineUsers marks all contacts as friends and saves them
 * through FlipsiWebSManager before answering, while adding and removing friends always report
 * "error".
 */
package com.cydeno.flipsi.network.phonebook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.objects.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The users of the SMS network (id 13): the phone's contacts that have a number. A user's uid and
 * phone are its number. The phone book has no friend requests and no online state.
 */
public class ContactsPhoneBookManager extends UserSource {

    /**
     * Written into every user createUser builds; it is the same id that the network class passes
     * to its super constructor.
     */
    private static final int NETWORK_ID = 13;

    public ContactsPhoneBookManager(Context context) {
        super(context);
    }

    @Override
    public void loadUsers(UserListCallback callback) {
        queryPhones(Phone.CONTENT_URI, callback);
    }

    /**
     * Contacts whose name or number matches the query.
     */
    @Override
    public void searchUsers(String query, UserListCallback callback) {
        // The query is URL-encoded into the path, so spaces or plus signs in it stay part of one
        // filter term.
        queryPhones(Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query)), callback);
    }

    /**
     * Contacts cannot be removed as friends; the callback gets "error".
     */
    @Override
    public void resolveUser(String userId, StringCallback callback) {
        callback.onResult("error");
    }

    /**
     * Contacts cannot be added as friends; the callback gets "error".
     */
    @Override
    public void resolveUserWithKey(String key, String s, StringCallback callback) {
        callback.onResult("error");
    }

    /**
     * A user for each number (named by the number when no contact has it), stored as the network
     * sources store the users they fetch.
     */
    @Override
    public void loadUsersByIds(final List<String> contactIds, boolean online, final UserListCallback callback) {
        // The lookups query the contacts provider, so they run in doInBackground; results come
        // back in contactIds' order, one per entry, with duplicates included.
        new AsyncTask<Void, Void, List<User>>() {
            @Override
            protected List<User> doInBackground(Void... params) {
                List<User> users = new ArrayList<>();
                for (String phone : contactIds) {
                    users.add(getUserByPhone(phone));
                }
                try {
                    // The save is synchronous and finishes before returning; an SQLException is
                    // printed and the users are still delivered.
                    FlipsiWebSManager.getInstance(context).saveObjectsSync(users, User.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return users;
            }

            @Override
            protected void onPostExecute(List<User> users) {
                callback.onUsersLoaded(users);
            }
        }.execute();
    }

    /**
     * The contacts that have a number, stored as friends (the friends list reads them from the
     * cache) before the callback gets them.
     */
    @Override
    public void loadOnlineUsers(final UserListCallback callback) {
        loadUsers(new UserListCallback() {
            @Override
            public void onUsersLoaded(final List<User> users) {
                // Every contact gets IS_FRIEND before the save, so the stored copies are friends
                // too.
                for (User user : users) {
                    user.setFriendStatus(User.IS_FRIEND);
                }
                FlipsiWebSManager.getInstance(context).saveObjects(users, User.class, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The caller gets the list from saveObjects' Handler callback, not
                        // directly, so it hears nothing unless that callback runs.
                        callback.onUsersLoaded(users);
                        return false;
                    }
                });
            }
        });
    }

    /**
     * The contact with this number, or a user named by the number when no contact has it.
     */
    public User getUserByPhone(String phone) {
        // Runs a contacts query on the calling thread; for example "555" with no matching contact
        // gives a user named "555" with uid "555".
        User user = findContact(phone);
        if (user == null) {
            // Also reached for null or empty numbers, which findContact skips; a null number gives
            // a user whose uid, phone and name are all null.
            user = createUser(phone, phone, null);
        }
        return user;
    }

    /**
     * The contacts with these numbers; numbers no contact has are left out.
     */
    public List<User> getUsersByPhones(List<String> phones) {
        List<User> users = new ArrayList<>();
        for (String phone : phones) {
            User user = findContact(phone);
            // Numbers with no contact, and null or empty ones, are dropped, so the result can be
            // shorter than phones; a repeated number appears twice.
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * The number as the contacts store it for the contact that has this number, or null.
     */
    public static String lookupNumber(String number, ContentResolver contentResolver) {
        return lookupNumber(number, false, contentResolver);
    }

    /**
     * Like lookupNumber(String, ContentResolver); with normalized true it returns the contact's
     * number in E.164 form (e.g. "+442071234567").
     */
    public static String lookupNumber(String number, boolean normalized, ContentResolver contentResolver) {
        // Picks which single column the query returns; only the first matching row is read.
        String column = normalized ? PhoneLookup.NORMALIZED_NUMBER : PhoneLookup.NUMBER;
        Cursor cursor = contentResolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{column}, null, null, null);
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            cursor.close();
        }
        return result;
    }

    private User findContact(String phone) {
        if (phone == null || phone.isEmpty()) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI}, null, null, null);
        User user = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The user keeps the number as given, not the contact's stored form; a contact
                // with no display name falls back to the number in createUser.
                user = createUser(phone, cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
        }
        return user;
    }

    private void queryPhones(final Uri uri, final UserListCallback callback) {
        new AsyncTask<Void, Void, List<User>>() {
            @Override
            protected List<User> doInBackground(Void... params) {
                List<User> users = new ArrayList<>();
                // The selection drops rows without a number, and rows come sorted by display name;
                // a contact with two numbers yields two users.
                Cursor cursor = context.getContentResolver().query(uri,
                        new String[]{Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI},
                        Phone.NUMBER + " IS NOT NULL", null, Phone.DISPLAY_NAME + " ASC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        users.add(createUser(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
                    }
                    cursor.close();
                }
                return users;
            }

            @Override
            protected void onPostExecute(List<User> users) {
                callback.onUsersLoaded(users);
            }
        }.execute();
    }

    private static User createUser(String phone, String name, String photoUri) {
        User user = new User();
        // uid and phone are both the number, so two users built from the same number share a uid.
        user.setUid(phone);
        user.setPhone(phone);
        user.setNetworkId(NETWORK_ID);
        // A null name falls back to the number; for example a nameless row for "555" gets first
        // name "555".
        user.setFirstName(name != null ? name : phone);
        user.setPhotoUrl(photoUri);
        return user;
    }
}
