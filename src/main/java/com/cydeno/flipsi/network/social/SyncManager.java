/*
 * Keeps one process-wide SyncManager tied to the account that AccountStorage holds for network id
 * 3, and reports whether that account is enabled.
 */
package com.cydeno.flipsi.network.social;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.objects.Account;

public class SyncManager {

    private static SyncManager instance;
    private Account account;
    private Context context;

    private SyncManager(Account account, Context context) {
        this.account = account;
        this.context = context;
    }

    /**
     * Looks the account up on every call and returns null while none is found. The first
     * successful call creates the instance. Later calls return that same instance, with the
     * account and context captured at creation, even if storage now holds a different account
     * object.
     */
    public static SyncManager getInstance(Context context) {
        Account account = AccountStorage.getInstance(context).getAccountByNetId(3);
        SyncManager syncManager = null;
        if (account != null) {
            if (instance == null) {
                instance = new SyncManager(account, context);
            }
            syncManager = instance;
        }
        return syncManager;
    }

    public boolean isAccountEnabled() {
        return account.isEnabled();
    }
}
