/*
 * Builds Intents for opening the app: Login2Activity in a new task when MainActivity is not alive,
 * otherwise the existing MainActivity brought to the top. The notification and user variants start
 * from that same Intent and add extras describing the chat or user to open.
 */
package com.cydeno.flipsi.utils;

import android.content.Context;
import android.content.Intent;

import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.login2.Login2Activity;

public class IntentUtils {
    public static Intent createMainIntent(Context context) {
        Intent intent = null;
        // The flag is read at call time, so the chosen target follows whether MainActivity is
        // running when the Intent is built.
        if(!MainActivity.activityAlive) {
            LogUtils.log("IntentUtil getIntent1 ");
            intent = new Intent(context, Login2Activity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            LogUtils.log("IntentUtil getIntent2 ");
            intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses the running MainActivity and removes activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }

    public static Intent createNotificationIntent(String notifWhithId, boolean notifIsGroupChat, int notifNetId, Context context) {
        // Same as the full overload with no message body, so no "body" extra is added.
        return createNotificationIntent(notifWhithId, null, notifIsGroupChat, notifNetId, context);
    }

    public static Intent createNotificationIntent(String notifWhithId, String body, boolean notifIsGroupChat, int notifNetId, Context context) {
        Intent intent = createMainIntent(context);
        intent.putExtra("notifWhithId", notifWhithId);
        if(body != null) {
            intent.putExtra("body", body);
        }
        intent.putExtra("notifIsGroupChat", notifIsGroupChat);
        intent.putExtra("notifNetId", notifNetId);

        return intent;
    }

    public static Intent createUserIntent(User user, String body, Context context) {
        // The user is passed as an extra, which requires User to be Parcelable or Serializable.
        Intent intent = createMainIntent(context);
        intent.putExtra("user", user);
        if(body != null) {
            intent.putExtra("body", body);
        }
        return intent;
    }


}
