/*
 * Offers a list of networks to add an account for and runs the login for the chosen one, reporting
 * the outcome through a Listener. The constructor builds an AlertDialog around an icon adapter of
 * the given network ids. Tapping a row calls addAccount with that id, which hands off to
 * NetworkManager's login and, when it completes, logs an analytics event and notifies the
 * listener. The listener can be set at any time before the user acts, because each callback reads
 * the field when it fires.
 */
package com.cydeno.flipsi.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;
import com.cydeno.flipsi.ui.adapters.NetworkIconAdapter;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddNetworkDialog {

    /**
     * Receives the outcome: onCancelled when the dialog is cancelled, and onAccountAdded after
     * each login attempt, with null on failure.
     */
    public interface Listener {
        void onCancelled();

        void onAccountAdded(Account account);
    }

    private final Context context;
    private final AlertDialog.Builder builder;
    private Listener listener;

    public AddNetworkDialog(Context context, ArrayList<Integer> networkIds) {
        this.context = context;

        builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.add_account);

        // With an empty id list the dialog shows only an error message and no rows, so addAccount
        // is never reached.
        if (networkIds.size() > 0) {
            builder.setAdapter(new NetworkIconAdapter(context, networkIds), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int i) {
                    // The clicked position indexes the same list the adapter was built from, so
                    // row i maps to networkIds.get(i).
                    addAccount(networkIds.get(i));
                }
            });
        } else {
            builder.setMessage(R.string.error_add_account);
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
    }

    protected void addAccount(final int networkId) {
        LogUtils.log("AddNetworkDialog addAccount " + networkId);
        // The context is cast to Activity, so the dialog must be created with an Activity context
        // or this throws ClassCastException; the login manager itself gets the application
        // context.
        NetworkManager.getInstance(context.getApplicationContext()).logIn(networkId, true, (Activity) context, new Network.NetworkLoginListener() {
            @Override
            public void loginSuccess(Account account) {
                LogUtils.log("AddNetworkDialog loginSuccess " + networkId);
                // The analytics event is logged only for a non-null account, but the listener is
                // notified either way.
                if (account != null) {
                    Map<String, String> flurryData = new HashMap<String, String>();
                    flurryData.put("networkId", String.valueOf(account.getNetworkId()));
                    flurryData.put("screen", "AddNetworkDialog");
                    FlurryAgent.logEvent("Network login success", flurryData);
                }

                if (listener != null) {
                    listener.onAccountAdded(account);
                }
            }

            @Override
            public void loginFailure(String error) {
                // A failure reports null to onAccountAdded, so listeners must treat a null account
                // as a failed login.
                if (error != null) {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
                if (listener != null) {
                    listener.onAccountAdded(null);
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        builder.show();
    }
}
