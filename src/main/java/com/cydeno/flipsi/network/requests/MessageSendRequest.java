/*
 * Turns a Message into "messages.send" parameters: the target, the text, the extra attachment
 * strings, a sticker or forwarded message ids, and a location. The account comes from the
 * message's network id, and everything else is read from the message. The one exception is the
 * separate list, which is serialized by Gson into a JSON array under "attachments".
 */
package com.cydeno.flipsi.network.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.robowebs.request.WebSRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageSendRequest extends WebSRequest<MessageSendResult> {
    public MessageSendRequest(Message message, ArrayList<String> list, Context context) {
        super(MessageSendResult.class, "messages.send", buildParams(message, list, context));
    }

    private static Map<String, Object> buildParams(Message message, ArrayList<String> list, Context context) {
        Account account = AccountStorage.getInstance(context).getAccountByNetId(message.getNetworkId());

        final Map<String, Object> params = new HashMap<String, Object>();

        params.put("accId", account.getAccId());
        // A dialog id that starts with "user" addresses a single user. The prefix is stripped and
        // the rest is sent as userId, so "user42" becomes userId "42". Any other id is sent
        // unchanged as dialogId.
        if (!message.getDialogId().startsWith("user")) {
            params.put("dialogId", message.getDialogId());
        } else {
            params.put("userId", message.getDialogId().replaceFirst("user", ""));
        }

        // A null or empty body is left out rather than sent as an empty message.
        if (message.getBody() != null && !message.getBody().isEmpty()) {
            params.put("message", message.getBody());
        }

        if (list != null)
            params.put("attachments", new Gson().toJson(list));

        Collection<Attachment> attachmentsCollection = message.getAttachs();
        // Only the first attachment decides which branch runs. For a sticker, only that first
        // attachment's sticker id is sent. For forwards, ids are gathered from every attachment in
        // the collection.
        if (attachmentsCollection != null && attachmentsCollection.size() > 0) {
            List<Attachment> attachments = new ArrayList<Attachment>(attachmentsCollection);

            // types 14 and 15 carry a sticker, type 9 carries forwarded messages
            if (attachments.get(0).getType() == Attachment.TYPE_STICKER || attachments.get(0).getType() == Attachment.TYPE_FLIPSI_STICKER) {
                params.put("stickerId", attachments.get(0).getSticker().getSid());
            } else if (attachments.get(0).getType() == Attachment.TYPE_FWD) {
                JsonArray fwdIdsArray = new JsonArray();
                // Once the first attachment is a forward, each attachment is read as one through
                // getFwdMsg. Null or empty ids are skipped, and "fwds" is omitted if none remain.
                for (Attachment attachment : attachments) {
                    String fwdId = attachment.getFwdMsg().getMessageId();
                    if (fwdId != null && !fwdId.isEmpty())
                        fwdIdsArray.add(new JsonPrimitive(fwdId));
                }
                if (fwdIdsArray.size() > 0) {
                    params.put("fwds", fwdIdsArray);
                }
            }
        }
        // Only latitude is checked. The value joins latitude and longitude with one space, so 55.7
        // and 37.6 give "55.7 37.6".
        if (message.getLat() != null) {
            params.put("geo", message.getLat() + " " + message.getLon());
        }

        return params;
    }

}
