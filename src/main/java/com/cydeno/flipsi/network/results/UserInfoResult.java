/*
 * Holds either a single user or a list of users from one reply. Nothing links the two fields, so
 * callers check which one was set while the other stays null.
 */
package com.cydeno.flipsi.network.results;

import com.cydeno.flipsi.objects.User;

import java.util.ArrayList;

/**
 * Reply of a user info request: either one user or a list of users.
 */
public class UserInfoResult {

    private User user;
    private ArrayList<User> users;

    public UserInfoResult() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }
}
