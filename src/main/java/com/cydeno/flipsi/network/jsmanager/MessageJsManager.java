/*
 * Sends, marks read and deletes messages and dialogs for the one network given by type, mostly by
 * running a request through FlipsiWebSManager.execute and adapting its callback to the caller's.
 * sendMessage picks its path from the first attachment: photos go through PhotoUploadRequest,
 * whose returned photo ids then feed a MessageSendRequest, while other attachments send their
 * stored ids directly. The delete methods treat a JSON response of 1 as success, then also delete
 * the items through the manager's own delete calls before reporting 1. The sync, fetch and load
 * methods do nothing here.
 */
package com.cydeno.flipsi.network.jsmanager;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.listener.DialogsCallback;
import com.cydeno.flipsi.listener.MessagesCallback;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.adapters.PhotoAdapter;
import com.cydeno.flipsi.network.requests.DialogRemoveRequest;
import com.cydeno.flipsi.network.requests.MarkAsReadRequest;
import com.cydeno.flipsi.network.requests.MessageSendRequest;
import com.cydeno.flipsi.network.requests.PhotoUploadRequest;
import com.cydeno.flipsi.network.requests.RemoveMessagesRequest;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.network.results.MessageResult;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.ProgressListener;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Message source for one network type. Once the account loads, its uid is kept through setMyUid
 * and read back with getMyUid() as the current user's id.
 */
public class MessageJsManager extends DialogSource {

    /**
     * Network id passed to the account lookup, UserSource, the mark-read and remove-messages
     * requests and the manager's local deletes; search also branches on it.
     */
    private int type;

    public MessageJsManager(int type, Context context) {
        super(context);
        this.type = type;
        // The account lookup is asynchronous, so getMyUid() may still be unset if a send runs
        // before this callback. A null account leaves the query as it was.
        AccountStorage.getInstance(context).getAccountByNetIdAsync(type, new AccountStorage.AccountCallback() {
            @Override
            public void onAccountResult(Account account) {
                if (account != null) {
                    setMyUid(account.getUid());
                }
            }
        });
    }

    /**
     * Empty, as is loadDialogs, while fetchMessages and fetchDialogs return null, so this source
     * supplies no message or dialog data itself.
     */
    @Override
    public void syncMessages(String query, String dialogId, long limit, long offset, boolean outbox, MessagesCallback messagesCallback) {

    }

    @Override
    public MessageResult fetchMessages(String dialogId, long limit, long offset, boolean outbox) {
        return null;
    }

    @Override
    public void loadDialogs(long count, long offset, final DialogsCallback callback) {

    }

    @Override
    public DialogResult fetchDialogs(long count, long offset) {
        return null;
    }

    /**
     * Builds a Dialog locally from one message without a send request, loads its member users, and
     * delivers it as a one-element list; fileAttachmentIds is passed to loadUsersByIds, so it
     * holds user ids.
     */
    @Override
    public void sendMessageWithFiles(Message message, ArrayList<String> fileAttachmentIds, final DialogsCallback callback) {
        LogUtils.log("MessageJSManager newDialogfromMessage1 " + fileAttachmentIds);
        final Dialog dialog = new Dialog();
        dialog.setDialogId(message.getDialogId());
        dialog.setNetworkId(message.getNetworkId());
        dialog.setChat(message.isGroupChat());
        dialog.setLastMessage(message);
        dialog.setLastMessageDate(message.getCreateTime());
        dialog.setMyId(getMyUid());

        // With no ids given, members default to the current user plus, for an incoming message,
        // its sender; e.g. myId 5 and fromId 9 on an inbox message give [5, 9], and an outgoing
        // one gives [5].
        if (fileAttachmentIds == null) {
            fileAttachmentIds = new ArrayList<>();
            fileAttachmentIds.add(dialog.getMyId());
            if (!message.isOutbox())
                fileAttachmentIds.add(message.getFromId());
        }
        LogUtils.log("MessageJSManager newDialogfromMessage2 " + fileAttachmentIds);

        // Only incoming messages give the new dialog one unread message; outgoing ones keep the
        // Dialog's default.
        if (!message.isOutbox())
            dialog.setUnread(1);

        // callback.onDialogsLoaded is reached only from inside this listener, so the caller hears
        // back only once the users are delivered.
        UserSource.create(type, context).loadUsersByIds(fileAttachmentIds, true, new UserSource.UserListCallback() {
            @Override
            public void onUsersLoaded(List<User> users) {

                dialog.setMembers(users);
                if (users != null) {
                    // Joins member uids with commas and no trailing separator, e.g. uids 5 and 9
                    // give "5,9"; a null list still sets members to null but leaves usersIds
                    // unset.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < users.size(); i++) {
                        stringBuilder.append(users.get(i).getUid());
                        if (i != users.size() - 1)
                            stringBuilder.append(",");
                    }
                    dialog.setUsersIds(stringBuilder.toString());
                }

                // The cast requires loadUsersByIds to deliver an ArrayList or null. The chat name
                // comes from the user matched against getMyUid().
                User user = User.getFromUser((ArrayList<User>) users, getMyUid());
                if (user != null) {
                    dialog.setNameChat(user.getName());
                }
                ArrayList<Dialog> dialogs = new ArrayList<>();
                dialogs.add(dialog);
                callback.onDialogsLoaded(dialogs);
            }
        });
    }

    @Override
    public void sendMessage(final Message message, final RequestCallback<MessageSendResult> callback) {

        Collection<Attachment> attachments = message.getAttachs();

        // Only the first attachment's type picks the path: a photo sends the whole collection to
        // sendAttachments, any other non-sticker, non-forward type sends every attachment's stored
        // id, and a first sticker, Flipsi sticker or forward, or no attachments at all, sends null
        // ids.
        if (attachments != null && attachments.size() > 0 && attachments.iterator().next().getType() != Attachment.TYPE_STICKER
        && attachments.iterator().next().getType() != Attachment.TYPE_FLIPSI_STICKER && attachments.iterator().next().getType() != Attachment.TYPE_FWD){

            // Photos are uploaded first, then the message is sent with their ids
            if (attachments.iterator().next().getType() == Attachment.TYPE_PHOTO) {
                sendAttachments(message, attachments, callback);
            } else {
                ArrayList<String> attachmentIds = new ArrayList<>();

                for (Attachment attachment :
                        attachments) {
                    attachmentIds.add(attachment.getAttId());
                }
                sendMessageRequest(message, attachmentIds, callback);
            }
        } else {
            sendMessageRequest(message, null, callback);
        }
    }

    /**
     * Uploads the attachments as one PhotoUploadRequest aimed at the dialog, then sends the
     * message with the ids the server returned; an upload failure or a null result ends in
     * callback.onRequestFailure without sending.
     */
    private void sendAttachments(final Message message, Collection<Attachment> attachments, final RequestCallback<MessageSendResult> callback) {
        FlipsiWebSManager netManager = FlipsiWebSManager.getInstance(context);
        PhotoUploadRequest uploadRequest = new PhotoUploadRequest(message.getNetworkId(), new ArrayList<>(attachments), message.getDialogId(), PhotoUploadRequest.UploadTarget.DIALOG, context);
        LogUtils.log("MessageJSManager sendMessage1 " + attachments.size());
        // Progress goes only to the first attachment's listener, looked up on every update so one
        // set after this point is still used.
        final Attachment first = attachments.iterator().next();
        uploadRequest.setRequestProgressListener(new ProgressListener() {
            @Override
            public void onProgress(int percent, int max) {
                LogUtils.log("MessageJSManager onRequestProgressUpdate " + percent + " " + max);
                Attachment.ProgressListener progressListener = first.getProgressListener();
                if (progressListener != null) {
                    progressListener.onProgress(percent, max);
                }
            }
        });
        netManager.execute(uploadRequest, new RequestCallback() {

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((Result) o);
            }

            @Override
            public void onRequestFailure(ServiceException e) {
                // The cause is appended with no separator, e.g. "Error upload image." followed
                // directly by the exception's message.
                callback.onRequestFailure(new ServiceException("Error upload image." + e.getLocalizedMessage()));
            }

            public void handleResult(Result result) {
                if (result.getResult() != null) {
                    JsonParser parser = new JsonParser();
                    // Expects a JSON object whose "response" field is an array with one photo
                    // object per uploaded attachment.
                    JsonObject root = parser.parse(result.getResult()).getAsJsonObject();
                    Gson gson = new GsonBuilder().registerTypeAdapter(Photo.class, new PhotoAdapter()).create();
                    JsonArray array = root.getAsJsonArray("response");
                    ArrayList<String> attachmentIds = new ArrayList<>();
                    // Walks the message's attachments in step with the response array, so the n-th
                    // photo id goes to the n-th attachment; the array must not have more entries
                    // than there are attachments, or iterator.next() throws.
                    Iterator<Attachment> iterator = message.getAttachs().iterator();
                    for (JsonElement obj : array) {
                        JsonObject object = obj.getAsJsonObject();
                        // netId is added to each element before parsing, so the registered
                        // PhotoAdapter receives the network id along with the photo fields.
                        object.addProperty("netId", message.getNetworkId());
                        Photo photo = gson.fromJson(object, Photo.class);
                        String pid = photo.getPid();
                        Attachment next = iterator.next();
                        // The server pid is written to both the attachment and its Photo, so
                        // getPhoto() must be non-null for each attachment.
                        next.setAttId(pid);
                        next.getPhoto().setPid(pid);
                        attachmentIds.add(pid);
                    }
                    sendMessageRequest(message, attachmentIds, callback);
                } else {
                    callback.onRequestFailure(new ServiceException("Result is NULL"));
                }
            }
        });
    }

    /**
     * A null result is turned into a failure, so callback.onRequestSuccess only ever receives a
     * non-null MessageSendResult.
     */
    private void sendMessageRequest(Message message, ArrayList<String> attachments, final RequestCallback<MessageSendResult> callback) {
        MessageSendRequest messageSendRequest = new MessageSendRequest(message, attachments, FlipsApp.getAppContext());
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(FlipsApp.getAppContext());
        manager.execute(messageSendRequest, new RequestCallback() {

            @Override
            public void onRequestSuccess(Object result) {
                handleResult((MessageSendResult) result);
            }

            @Override
            public void onRequestFailure(ServiceException exception) {
                callback.onRequestFailure(exception);
            }

            public void handleResult(MessageSendResult result) {
                if (result != null) {
                    callback.onRequestSuccess(result);
                } else {
                    callback.onRequestFailure(new ServiceException("Result is NULL"));
                }
            }
        });
    }

    /**
     * Sends a mark-as-read for dialogId on this network; no callback is passed, so the outcome is
     * not reported to the caller.
     */
    @Override
    public void search(String dialogId) {

        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
        // Network type 8 uses the manager's markDialogAsRead with true and no callback instead of
        // a MarkAsReadRequest.
        if (type != 8) {
            MarkAsReadRequest readRequest = new MarkAsReadRequest(dialogId, type, context);
            manager.execute(readRequest, null);
        }else {
            manager.markDialogAsRead(dialogId, type, true, null);
        }
    }

    /**
     * Reports 0 on request failure, 1 after the server answers 1 and the manager's local delete
     * calls back, and any other server response code unchanged.
     */
    @Override
    public void deleteMessages(List<Message> messages, final ResultCodeCallback callback) {

        final FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
        List<String> messagesID = new ArrayList<>();
        for (Message message : messages) {
            messagesID.add(message.getId());
        }
        final List<String> finalMessagesID = messagesID;
        RemoveMessagesRequest request = new RemoveMessagesRequest(messagesID, type, context);
        manager.execute(request, new RequestCallback() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        handleResult((Result) result);
                    }

                    @Override
                    public void onRequestFailure(ServiceException exception) {
                        LogUtils.log("MessageJSManager deleteMessage onRequestFailure " + exception);
                        callback.onResult(0);
                    }

                    public void handleResult(Result result) {
                        LogUtils.log("MessageJSManager deleteMessage onRequestSuccess " + result.getResult());
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(result.getResult()).getAsJsonObject();
                        // The result must be a JSON object with an integer "response" field, or
                        // parsing throws inside this callback.
                        int response = root.get("response").getAsInt();
                        if (response == 1){
                            // The caller's callback waits for the manager's Handler callback, so 1
                            // is reported only after the local delete has run.
                            manager.deleteMessages(finalMessagesID, type, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(android.os.Message msg) {
                                    callback.onResult(1);
                                    return false;
                                }
                            });
                        } else
                            callback.onResult(response);
                    }
                });
    }

    /**
     * Same flow as deleteMessages for one dialog, except that the remove request takes its network
     * id from the dialog while the local delete uses this source's type.
     */
    @Override
    public void deleteDialog(final Dialog dialog, final ResultCodeCallback callback) {
        DialogRemoveRequest dialogRemoveRequest = new DialogRemoveRequest(dialog.getDialogId(),
                dialog.getNetworkId(), context);
        final FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
        manager.execute(dialogRemoveRequest,
                new RequestCallback() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        handleResult((Result) result);
                    }

                    @Override
                    public void onRequestFailure(ServiceException exception) {
                        LogUtils.log("MessageJSManager deleteDialog onRequestFailure " + exception);
                        callback.onResult(0);
                    }

                    public void handleResult(Result result) {
                        LogUtils.log("MessageJSManager deleteDialog onRequestSuccess " + result.getResult());
                        JsonParser parser = new JsonParser();
                        JsonObject root = parser.parse(result.getResult()).getAsJsonObject();
                        int response = root.get("response").getAsInt();
                        if (response == 1){
                            manager.deleteDialog(dialog.getDialogId(), type, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(android.os.Message msg) {
                                    callback.onResult(1);
                                    return false;
                                }
                            });
                        } else
                            callback.onResult(response);
                    }
                });

    }
}
