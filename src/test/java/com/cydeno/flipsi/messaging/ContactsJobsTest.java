package com.cydeno.flipsi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.robowebs.persistence.exception.CacheException;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs J15 (friends list) and J16 (a user's profile). */
public class ContactsJobsTest extends NetworkTestBase {

    private Account vk;

    @Before
    public void signIn() {
        vk = account(3, "300", "vk-ivan");
        connect(2, vk, account(0, "100", "flipsi-anna"));
    }

    @Test
    public void j15FriendsLoadAndAreReadBackFromTheCache() {
        // as FriendsFragment loads them for a VK account
        Answer<FriendsResult> answer = call(new FriendsRequest(vk), "friends_" + vk.getAccId());
        assertNull(answer.error);
        assertEquals(2, answer.result.getFriendsList().size());

        final Answer<List<User>> cached = new Answer<>();
        manager.getFriendsFromCache(new ArrayList<>(Arrays.asList(3)), new Handler.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean handleMessage(android.os.Message msg) {
                cached.result = (List<User>) msg.obj;
                cached.done = true;
                return false;
            }
        });
        await(cached);
        // friends only (not Maria, who only asked), the online one first
        assertEquals(Arrays.asList("301", "302"), uids(cached.result));
        assertEquals("Olga", cached.result.get(0).getFirstName());
    }

    @Test
    public void j16AProfileLoadsWithItsDetailsAndIsStored() {
        // as ProfileFragment loads a user through the network's UserSource
        List<User> loaded = loadProfile("302");
        assertEquals(1, loaded.size());
        User pavel = loaded.get(0);
        assertEquals("302", pavel.getUid());
        assertEquals("Pavel", pavel.getFirstName());
        assertEquals("Busy", pavel.getStatusMsg());
        assertEquals(4, pavel.getFriendStatus());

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
        assertEquals(0, onlineUsers().size());
    }

    @Test
    public void acceptingARequestAndRemovingAFriendChangeServerAndLocalStatus() {
        loadProfile("303");
        assertEquals("Sucess code 2", friendCall("303", true));
        waitForStatus("303", 4);

        loadProfile("302");
        assertEquals("Sucess code 1", friendCall("302", false));
        waitForStatus("302", 1);

        FriendsResult friends = call(new FriendsRequest(vk), null).result;
        assertEquals(Arrays.asList("301", "303"), uids(new ArrayList<>(friends.getFriendsList())));

        // removing someone who is no friend fails
        assertEquals("error", friendCall("302", false));
    }

    /** The local status is written in the background after the answer. */
    private void waitForStatus(final String uid, final int status) {
        waitFor("friend status " + status + " of " + uid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.getUsersByIds(Arrays.asList(uid), 3, null).get(0).getFriendStatus() == status;
            }
        });
    }

    private List<User> onlineUsers() {
        final Answer<List<User>> loaded = new Answer<>();
        UserSource.create(0, app).loadOnlineUsers(new UserSource.UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> users) {
                loaded.result = users;
                loaded.done = true;
            }
        });
        await(loaded);
        return loaded.result;
    }

    private boolean cached() {
        try {
            return manager.isInCache(FriendsResult.class, "friends_0", 60000L);
        } catch (CacheException e) {
            throw new AssertionError(e);
        }
    }

    private List<User> loadProfile(String uid) {
        final Answer<List<User>> loaded = new Answer<>();
        UserSource.create(3, app).searchUsers(uid, new UserSource.UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> users) {
                loaded.result = users;
                loaded.done = true;
            }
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
        if (add) {
            UserSource.create(3, app).resolveUserWithKey(uid, null, callback);
        } else {
            UserSource.create(3, app).resolveUser(uid, callback);
        }
        await(answer);
        return answer.result;
    }

    static List<String> uids(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User user : users) {
            ids.add(user.getUid());
        }
        return ids;
    }
}
