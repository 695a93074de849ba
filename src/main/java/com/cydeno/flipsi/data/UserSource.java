/*
 * Base class for contact and user back ends: loading, searching and loading by id, online users,
 * and resolving a user to a string. The create factory picks the implementation from a network id.
 */
package com.cydeno.flipsi.data;

import android.content.Context;

import com.cydeno.flipsi.network.jsmanager.ContactsJsManager;
import com.cydeno.flipsi.network.phonebook.ContactsPhoneBookManager;
import com.cydeno.flipsi.objects.User;

import java.util.List;

public abstract class UserSource {
    protected Context context;

    public UserSource(Context context){
        this.context = context;
    }

    /**
     * Network id 13 maps to ContactsPhoneBookManager. Every other id gets a ContactsJsManager for
     * that id, so the result is never null.
     */
    public static UserSource create(int networkId, Context context) {
        UserSource source = null;
        switch (networkId) {
            case 13:
                source = new ContactsPhoneBookManager(context);
                break;
            default:
                source = new ContactsJsManager(networkId, context);
        }
        return source;
    }

    public abstract void loadUsers(UserListCallback callback);

    public abstract void searchUsers(String query, UserListCallback callback);

    public abstract void resolveUser(String userId, StringCallback callback);

    public abstract void resolveUserWithKey(String key, String s, StringCallback callback);

    public abstract void loadUsersByIds(List<String> contactIds, boolean online, UserListCallback callback);

    public abstract void loadOnlineUsers(UserListCallback callback);

    public interface UserListCallback {
        void onUsersLoaded(List<User> users);
    }

    /**
     * Delivers the single string that resolveUser and resolveUserWithKey produce.
     */
    public interface StringCallback {
        void onResult(String url);
    }


}
