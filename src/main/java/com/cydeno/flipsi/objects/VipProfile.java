/*
 * Wraps a single User, read and replaced through a plain getter and setter pair.
 */
package com.cydeno.flipsi.objects;

/**
 * A VIP user's profile as the VIP profile request returns it.
 */
public class VipProfile {

    private User user;

    public VipProfile() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
