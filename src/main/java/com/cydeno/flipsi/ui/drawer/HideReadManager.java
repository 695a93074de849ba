/*
 * Keeps the drawer's hide and no-read states. getHideState reads the saved global status unless a
 * change is being sent. toggleHide sends the opposite status through AccountStorage and stores it
 * only on success, while toggleNoRead flips its preference directly. Each change is reported to
 * the one registered StateListener, which rereads the states.
 */
package com.cydeno.flipsi.ui.drawer;

import android.content.Context;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.utils.LogUtils;

/**
 * State of the drawer's "hide" and "no read" buttons. Hide is the global online status (3 hidden,
 * 1 visible) sent to every enabled account with account.setOnline; no read is the unreadable
 * preference. Hide states: 0 off, 1 on, 2 while the change is being sent.
 */
public class HideReadManager {

    private static final int STATUS_VISIBLE = 1;
    private static final int STATUS_HIDDEN = 3;

    /**
     * The single instance keeps the context of its first caller for all later calls; the drawer
     * passes the application context.
     */
    private static HideReadManager instance;

    private final Context context;
    private boolean hideInProgress;
    private StateListener listener;

    private HideReadManager(Context context) {
        this.context = context;
    }

    public static synchronized HideReadManager getInstance(Context context) {
        if (instance == null) {
            instance = new HideReadManager(context);
        }
        return instance;
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public int getHideState() {
        if (hideInProgress) {
            return 2;
        }
        // Any saved status other than 3 counts as not hidden.
        return AppPrefs.getGlobalStatus(context) == STATUS_HIDDEN ? 1 : 0;
    }

    public int getNoReadState() {
        return AppPrefs.isUnreadable(context) ? 1 : 0;
    }

    /**
     * Sends the other status to the accounts; the preference changes only when the server accepts
     * it. A click while a change is being sent is ignored.
     */
    public void toggleHide() {
        if (hideInProgress) {
            return;
        }
        // getHideState is 0 or 1 here because the in-progress case returned above. Hidden (1)
        // sends status 1; anything else sends 3.
        final int status = getHideState() == 1 ? STATUS_VISIBLE : STATUS_HIDDEN;
        LogUtils.log("HideReadManager toggleHide " + status);
        hideInProgress = true;
        // Notifying before the request lets the buttons show state 2 while it runs.
        notifyStateChanged();
        AccountStorage.getInstance(context).checkAccounts(status, new AccountStorage.CountCallback() {
            @Override
            public void onCounted(int result) {
                // result is the status on success and -1 on a failure.
                if (result >= 0) {
                    AppPrefs.setGlobalStatus(result, context);
                }
                // On failure the preference keeps its old value, so the button falls back to its
                // previous state.
                hideInProgress = false;
                notifyStateChanged();
            }
        });
    }

    public void toggleNoRead() {
        AppPrefs.setUnreadable(!AppPrefs.isUnreadable(context), context);
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    public interface StateListener {
        void onStateChanged();
    }
}
