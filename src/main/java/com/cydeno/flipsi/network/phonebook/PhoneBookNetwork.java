/*
 * Logs in to the SMS network locally, with no request sent. It builds an account from the
 * registered phone number and hands it to Network's saveAccount.
 */
package com.cydeno.flipsi.network.phonebook;

import android.app.Activity;

import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;

/**
 * The SMS network (id 13). It needs no server login: logging in stores an enabled account
 * "phonebook" whose uid is the phone number the user registered with.
 */
public class PhoneBookNetwork extends Network {

    public PhoneBookNetwork(Activity act) {
        super(13, act);
    }

    @Override
    public void logIn(boolean allowLoginUI, NetworkLoginListener listener) {
        this.listener = listener;
        String phone = AppPrefs.getRegPhone(act.getApplicationContext());
        Account account = new Account();
        account.setAccId("phonebook");
        account.setNetworkId(networkId);
        account.setUid(phone);
        account.setPhone(phone);
        account.setEnabled(true);
        // The listener stored above is left to saveAccount's handling; logIn itself never calls
        // it.
        saveAccount(account);
    }
}
