package com.cydeno.flipsi.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;

import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs J15 (friends list) and J16 (a user's profile). */
public class ContactsJobsTest extends NetworkTestBase {

    private Account vk;

    @Before
    public void signIn() {
        vk = account(3, "300", "vk-ivan");
        connect(1, vk);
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
        final Answer<List<User>> loaded = new Answer<>();
        UserSource.create(3, app).searchUsers("302", new UserSource.UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> users) {
                loaded.result = users;
                loaded.done = true;
            }
        });
        await(loaded);
        assertEquals(1, loaded.result.size());
        User pavel = loaded.result.get(0);
        assertEquals("302", pavel.getUid());
        assertEquals("Pavel", pavel.getFirstName());
        assertEquals("Busy", pavel.getStatusMsg());
        assertEquals(4, pavel.getFriendStatus());

        List<User> stored = manager.getUsersByIds(Arrays.asList("302"), 3, null);
        assertEquals(1, stored.size());
        assertEquals("Orlov", stored.get(0).getLastName());
    }

    static List<String> uids(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User user : users) {
            ids.add(user.getUid());
        }
        return ids;
    }
}
