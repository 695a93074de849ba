/*
 * Turns incoming SMS broadcasts into Message objects and queues them on FlipsiWebSManager. The
 * PDUs in the intent extras are parsed into SmsMessage objects. For SMS_DELIVER broadcasts they go
 * to PhoneBookMessageManager.handleIncomingSms. Otherwise, only when the app is not the default
 * SMS app, messages from the first part's sender are fetched from the phone's store and the first
 * one is used. Both paths end in forwardMessage, which queues the message or defers it until the
 * service is ready.
 */
package com.cydeno.flipsi.reciever;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.SmsMessage;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.listener.MessagesCallback;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.phonebook.PhoneBookMessageManager;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.Collection;

public class DafaultSMSReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(final Context context, Intent intent) {
    LogUtils.log("DafaultSMSReceiver onReceive");
    String body = "";
    Bundle extras = intent.getExtras();
    if (extras != null) {
      Object[] pdus = (Object[]) extras.get("pdus");
      // One SmsMessage per PDU. A multipart SMS arrives as several PDUs whose bodies are joined in
      // order; the joined body is only used for logging.
      SmsMessage[] messages = new SmsMessage[pdus.length];

      for (int i = 0; i < messages.length; i++) {
        String format;
        // From Android M the format extra is passed to the two-argument createFromPdu; older
        // releases use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          format = extras.getString("format");
          messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
        } else {
          messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }
        body += messages[i].getMessageBody();
      }
      LogUtils.log("DafaultSMSReceiver onReceive body=" + body);
      // Android delivers SMS_DELIVER_ACTION only to the default SMS app, so this branch covers
      // that role.
      if (intent.getAction().equals(Telephony.Sms.Intents.SMS_DELIVER_ACTION)) {
        LogUtils.log("DafaultSMSReceiver onReceive is Sms Default App");
        PhoneBookMessageManager.handleIncomingSms(messages, context, new RequestCallback<Message>() {
          @Override
          public void onRequestSuccess(Message result) {
            deliverMessage(result);
          }

          @Override
          public void onRequestFailure(ServiceException spiceException) {
            spiceException.printStackTrace();
          }

          public void deliverMessage(Message result) {
            DafaultSMSReceiver.this.forwardMessage(result, context);
          }
        });
      } else {
        // If the app is the default SMS app but this is another action, nothing happens. That way
        // each message is handled once, through the deliver branch.
        if (!AppUtils.isDefaultSmsApp(context)) {
          // loading sms manually
          LogUtils.log("DafaultSMSReceiver onReceive is Sms NOT Default App");
          final PhoneBookMessageManager messageManager = new PhoneBookMessageManager(context);
          if (messageManager.isAvailable()) {
            // The sender is taken from the first part. Arguments 0 and 1 are passed, and only the
            // first returned message is forwarded; a null or empty result forwards nothing.
            messageManager.fetchMessages(messages[0].getOriginatingAddress(), 0L, 1L, new MessagesCallback() {
              @Override
              public void onDataLoaded(Collection<Message> messages, Collection<User> users, boolean hasMore) {
                if (messages != null && !messages.isEmpty()) {
                  Message sms = messages.iterator().next();
                  DafaultSMSReceiver.this.forwardMessage(sms, context);
                }
              }
            });
          }
        }
      }
    }
  }

  /**
   * Three outcomes. If the service is connected, the message is queued only when the account with
   * network id 13 exists and is enabled; otherwise it is dropped. If the service is running but
   * not connected, nothing is done. If it is not running, a ready listener calls this method again
   * once the service is ready.
   */
  private void forwardMessage(final Message result, final Context context) {
    FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
    if (manager.isServiceConnected()) {
      Account smsAccount = AccountStorage.getInstance(context).getAccountByNetId(13);
      if (smsAccount != null && smsAccount.isEnabled()) {
        manager.queueMessage(result);
      }
    } else if (!manager.isServiceRunning()) {
      manager.setReadyListener(new FlipsiWebSManager.OnServiceReadyListener() {
        @Override
        public void onServiceReady(FlipsiWebSService service) {
          DafaultSMSReceiver.this.forwardMessage(result, context);
        }
      });
    }
  }
}
