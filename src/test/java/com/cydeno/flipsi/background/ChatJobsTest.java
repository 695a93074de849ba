/*
 * Drives the chat screens of a running MainActivity from end to end and checks each result on the
 * server or in the local store. Each test first sets up accounts and dialogs. It then opens the
 * main screen, taps a dialog row to reach a chat and acts there. Finally it polls with waitFor
 * until the server's history, its dialog list or the stored rows show the action. The private
 * helpers at the end tap rows and attachments, lay the screen out at a fixed 480x800, and fetch a
 * dialog's newest message or its message count for those checks.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.flipsi.network.requests.ChatCreateRequest;
import com.cydeno.flipsi.network.requests.DialogsRequest;
import com.cydeno.flipsi.network.requests.MessageHistoryRequest;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.adapters.ChatListAdapter;
import com.cydeno.flipsi.ui.imageviewer.GifActivity;
import com.cydeno.flipsi.ui.screen.ChatFragment;
import com.cydeno.flipsi.ui.screen.ManageGroupFragment;
import com.cydeno.flipsi.ui.screen.MessagesFragment;
import com.cydeno.flipsi.ui.screen.NewMessageFragment;
import com.cydeno.flipsi.ui.screen.RepostTargetFragment;
import com.cydeno.messagebarlib.MessageBarFragment;
import com.cydeno.messagebarlib.stickers.StickerFragment;
import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yahoo.mobile.client.share.search.ui.activity.SearchToLinkActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import pl.droidsonroids.gif.GifImageView;

/**
 * Forwarding to another chat, a sticker on net 0, a GIF document, the image search, the
 * message row, group members and backgrounds through the chat screens.
 */
public class ChatJobsTest extends BackgroundTestBase {


    @Test
    public void aForwardedMessageGoesToTheChatPickedFromTheList() {
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        String personalId = personalDialog(vk);
        main = openMainActivity();
        // The message to forward is the newest one in Ivan's personal dialog, read from the server
        // as a non-group dialog.
        Message original = top(3, personalId, false);

        // as ChatFragment's "forward" builds the attachment and opens the picker
        String baseId = original.getFromId() + "_" + original.getCreateTime();
        // The attachment and its forwarded message share one id made of sender and time. For
        // example, a message from "301" at 1765000000 gives "301_1765000000". The attachment's
        // type 9 is checked again on the server at the end.
        Attachment forward = new Attachment();
        forward.setType(9);
        forward.setNetId(3);
        forward.setAttId(baseId);
        FwdMessage fwd = new FwdMessage();
        fwd.setFromId(original.getFromId());
        fwd.setBody(original.getBody());
        fwd.setCreateTime(original.getCreateTime());
        fwd.setFmId(baseId);
        fwd.setNetworkId(3);
        fwd.setMessageId(original.getId());
        forward.setFwdMsg(fwd);
        // The picker is pushed onto the back stack in the main container, the way the chat's
        // forward action shows it.
        main.getFragmentManager().beginTransaction().replace(R.id.container,
                RepostTargetFragment.newInstance(3, forward), "RepostTargetFragment").addToBackStack(null).commit();

        // Picking the "Weekend" row must open a ChatFragment for that target with the forward
        // pending.
        clickRow(shown(RepostTargetFragment.class), "Weekend");
        ChatFragment chat = (ChatFragment) shown(ChatFragment.class);
        View send = chat.getView().findViewById(R.id.ivSend);
        // No text is typed here, so the pending forward alone must enable the send button.
        assertTrue(send.isEnabled());
        send.performClick();

        // The target is found on the server as the group dialog whose newest message carries a
        // forward of the original body. Its id is then used to read that message back as a group
        // message.
        String groupId = waitForTop(3, null, original.getBody());
        Message sent = top(3, groupId, true);
        Attachment attachment = sent.getAttachs().iterator().next();
        // The stored attachment keeps the type set above, and its forwarded message keeps the
        // original sender.
        assertEquals(9, attachment.getType());
        assertEquals(original.getFromId(), attachment.getFwdMsg().getFromId());
    }

    @Test
    public void aStickerFromABoughtPackIsSentOnFlipsi() throws Exception {
        Account flipsi = account(0, "100", "flipsi-anna");
        // with VK's dialogs in the same list
        connect(2, flipsi, account(3, "300", "vk-ivan"));
        String dialogId = personalDialog(flipsi);
        // A bought, loaded pack 12 and one of its stickers are written straight into the local
        // database. The sticker tab therefore finds them there, and "12_3" is the sid the server
        // check expects back.
        Product pack = new Product();
        pack.setPid(12);
        pack.setType(3);
        pack.setIsBought(true);
        pack.setLoaded(true);
        manager.getDbHelper().getDao(Product.class).create(pack);
        Sticker stored = new Sticker();
        stored.setNetworkId(0);
        stored.setSid("12_3");
        stored.setProductId("12");
        stored.setImage_file(app.getFilesDir() + "/packets/12/stickers/3.png");
        stored.setWidth(3);
        stored.setHeight(2);
        manager.getDbHelper().getDao(Sticker.class).create(stored);
        main = openMainActivity();

        clickRow(shown(MessagesFragment.class), "Ben");
        ChatFragment chat = (ChatFragment) shown(ChatFragment.class);
        // the sticker tab asks the chat for the pack's stickers; the user taps the first
        final AtomicReference<List<com.cydeno.messagebarlib.stickers.Sticker>> stickers = new AtomicReference<>();
        // The pack's stickers arrive through the callback, possibly later. They are kept in an
        // AtomicReference, which await polls until it is set.
        chat.onStickerPacketSelected("12", new StickerFragment.StickersCallback() {
            @Override
            public void onStickersLoaded(ArrayList<com.cydeno.messagebarlib.stickers.Sticker> loaded) {
                stickers.set(loaded);
            }
        });
        // The sticker tap is given to the message bar fragment inside the chat, as a tap in its
        // sticker grid would be.
        MessageBarFragment bar = (MessageBarFragment) chat.getFragmentManager().findFragmentById(R.id.message_container);
        com.cydeno.messagebarlib.stickers.Sticker picked = await("the pack's stickers", stickers).get(0);
        // The count is taken before the tap, so the wait below passes only once the server holds
        // more messages in that dialog.
        final int before = countOf(0, dialogId);
        bar.onStickerSelected(picked);

        final String id = dialogId;
        waitFor("the sticker on the server", new Callable<Boolean>() {
            public Boolean call() {
                return countOf(0, id) > before;
            }
        });
        // The newest message of the personal dialog must be the sticker, with the sid its local
        // record gave it.
        Message sent = top(0, dialogId, false);
        Attachment attachment = sent.getAttachs().iterator().next();
        assertEquals(15, attachment.getType());
        assertEquals("12_3", attachment.getSticker().getSid());
    }

    @Test
    public void aGifDocumentInAChatOpensTheGifViewerWithTheServedFile() throws Exception {
        flipsServer = FlipsServer.start();
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        personalDialog(vk);
        main = openMainActivity();
        clickRow(shown(MessagesFragment.class), "Weekend");
        // Tapping the "lake.gif" attachment must start GifActivity from the main screen.
        clickAttachment((ChatFragment) shown(ChatFragment.class), "lake.gif");

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(GifActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent is replayed into a real GifActivity so that its download and display
        // can run.
        ActivityController<GifActivity> viewing = Robolectric.buildActivity(GifActivity.class, opened).setup();
        Activity viewer = viewing.get();
        // the system's DownloadManager fetches the address into the requested file and says so
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // The viewer's download is the last request queued. Robolectric's DownloadManager fetches
        // nothing itself, so the test copies the URL's bytes into the requested destination,
        // overwriting any file already there.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE is what the
        // viewer's receiver waits for. The looper is then run so that the broadcast and the
        // display work happen.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();

        // The viewer's content must now be a GifImageView showing the downloaded file.
        View shown = ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(String.valueOf(shown), shown instanceof GifImageView);
        // the placeholder GIF's own size
        assertEquals(48, ((GifImageView) shown).getDrawable().getIntrinsicWidth());
        // leaving the viewer stops its listening for downloads
        viewing.destroy();
        // After destroy, no registered receiver may be a class nested in GifActivity. A nested
        // download receiver that stayed registered would show up here that way.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(GifActivity.class, receiver.broadcastReceiver.getClass().getEnclosingClass());
        }
    }

    @Test
    public void theImageSearchSendsThePickedPictureToAVkChat() throws Exception {
        flipsServer = FlipsServer.start();
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        final String personalId = personalDialog(vk);
        // the download runs in the app's RoboSpice service, bound as Android binds it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlipsRequestService.class),
                Robolectric.buildService(FlipsRequestService.class).create().get().onBind(new Intent(app, FlipsRequestService.class)));
        main = openMainActivity();
        clickRow(shown(MessagesFragment.class), "Olga");
        ChatFragment chat = (ChatFragment) shown(ChatFragment.class);
        ((EditText) main.findViewById(R.id.etMessageSend)).setText("///img photo");
        // Sending the "///img photo" text must start the image search for a result instead of
        // sending a message.
        chat.getView().findViewById(R.id.ivSend).performClick();

        // the search screen opens; the user taps the first picture found
        ShadowActivity.IntentForResult search = shadowOf(main).getNextStartedActivityForResult();
        // The search activity is built from the very intent the chat started, so its result can be
        // routed back below.
        Activity results = Robolectric.buildActivity(SearchToLinkActivity.class, search.intent).setup().get();
        GridView grid = (GridView) ((ViewGroup) results.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(null, 0, 0);
        // Handing the search's result code and intent to the main screen stands in for Android
        // returning from the search.
        shadowOf(main).receiveResult(search.intent, shadowOf(results).getResultCode(), shadowOf(results).getResultIntent());

        // Each poll repeats the history request until the newest message of the personal dialog
        // has an attachment.
        waitFor("the picture in the chat on the server", new Callable<Boolean>() {
            public Boolean call() {
                Message top = top(3, personalId, false);
                return top.getAttachs() != null && !top.getAttachs().isEmpty();
            }
        });
        Attachment sent = top(3, personalId, false).getAttachs().iterator().next();
        // The attachment's type, and its 160 by 120 size below, are what the server stores for the
        // upload.
        assertEquals(4, sent.getType());
        // the served placeholder photo's size, read from the file the app downloaded and uploaded
        assertEquals(160, sent.getPhoto().getWidth());
        assertEquals(120, sent.getPhoto().getHeight());
        ContentRepository.getInstance(app).shouldStop();
    }

    @Test
    public void theChatShowsItsMessageRowAndAfterBackTheFloatingButtonStartsANewMessage() {
        connect(1, account(3, "300", "vk-ivan"));
        main = openMainActivity();
        clickRow(shown(MessagesFragment.class), "Olga");
        View input = shown(ChatFragment.class).getView().findViewById(R.id.etMessageSend);
        // Views have no screen position until laid out, so the screen is measured and laid out at
        // 480x800 first.
        drawScreen();
        int[] at = new int[2];
        input.getLocationOnScreen(at);
        // The row's top y plus its height must lie within the 800-pixel screen. For example, a row
        // at y=740 that is 60 high ends at exactly 800 and passes.
        assertTrue("message row at y=" + at[1], at[1] + input.getHeight() <= 800);

        // Back from the chat must show the dialog list again, and the floating button there must
        // open a new-message screen.
        main.onBackPressed();
        shown(MessagesFragment.class);
        main.getFab().performClick();
        shown(NewMessageFragment.class);
    }

    @Test
    public void aLongChatScrolledUpAfterAMessageWasSentShowsItsWholeHistory() throws Exception {
        // Olga's chat holds 137 older messages before its 3
        JsonObject data = networksJson();
        // The first dialog of the second network in the served data is the one listed as Olga.
        JsonObject olga = data.getAsJsonArray("networks").get(1).getAsJsonObject().getAsJsonArray("dialogs")
                .get(0).getAsJsonObject();
        JsonArray history = new JsonArray();
        // Each old message is dated 60 after the one before it, starting at 1765000000, so the 137
        // run from oldest to newest.
        for (int i = 0; i < 137; i++) {
            JsonObject old = new JsonObject();
            old.addProperty("userId", "301");
            old.addProperty("body", "Old " + i);
            old.addProperty("date", 1765000000 + i * 60);
            history.add(old);
        }
        // The dialog's existing three messages are appended after the old ones, so they stay last
        // in time order.
        history.addAll(olga.getAsJsonArray("messages"));
        olga.add("messages", history);
        // The edited data replaces the served networks page before any account connects, so the
        // app reads the long history from the start.
        networks = servePage(data);
        connect(1, account(3, "300", "vk-ivan"));
        main = openMainActivity();
        clickRow(shown(MessagesFragment.class), "Olga");
        ChatFragment chat = (ChatFragment) shown(ChatFragment.class);
        final RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.messagesList);
        final ChatListAdapter adapter = (ChatListAdapter) list.getAdapter();
        // The chat first loads a page of 30 messages, fewer than the 140 the dialog holds.
        waitFor("the first page", () -> adapter.getMessageCount() == 30);

        ((EditText) chat.getView().findViewById(R.id.etMessageSend)).setText("Back home");
        chat.getView().findViewById(R.id.ivSend).performClick();
        // Each poll scrolls the laid-out list back to the top so that the chat asks for older
        // pages again. The expected 141 is the 137 old messages, the 3 existing ones and the one
        // just sent.
        waitFor("the whole history", () -> {
            laidOut(list).scrollToPosition(0);
            return adapter.getMessageCount() == 141;
        });
    }

    @Test
    public void aMainScreenRecreatedWithItsScreensKeepsTheFloatingButtonWorking() {
        connect(1, account(3, "300", "vk-ivan"));
        // setup() followed by recreate() destroys the activity and rebuilds it with its saved
        // fragments, which is the case under test.
        main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        shown(MessagesFragment.class);
        main.getFab().performClick();
        shown(NewMessageFragment.class);
    }

    @Test
    public void aMemberRemovedFromAGroupTheUserAdministersLeavesTheMembersList() {
        connect(1, account(3, "300", "vk-ivan"));
        // the group Ivan made, as NewGroupChatFragment creates it
        String groupId = new JsonParser().parse(result(new ChatCreateRequest(new ArrayList<>(Arrays.asList("301", "302")),
                "Trip plan", "Who drives?", 3, app), null).getResult()).getAsJsonObject().get("dialogId").getAsString();
        // The group is created on the server by account 300 with members 301 and 302. Its dialog
        // id is read from the JSON result so that the checks below can find it.
        main = openMainActivity();
        clickRow(shown(MessagesFragment.class), "Trip plan");
        shown(ChatFragment.class);
        // The chat menu's edit item must open ManageGroupFragment with the group's members.
        shadowOf(main).clickMenuItem(R.id.action_edit_group);

        View pavel = row((RecyclerView) shown(ManageGroupFragment.class).getView().findViewById(R.id.list), "Pavel");
        // Pavel's row view is kept so that the same view, now stale, can be tapped again below.
        pavel.findViewById(R.id.ivDel).performClick();
        final RecyclerView rows = (RecyclerView) shown(ManageGroupFragment.class).getView().findViewById(R.id.list);
        // The list must shrink to two rows once the removal is done.
        waitFor("Pavel's row gone", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter().getItemCount() == 2;
            }
        });
        // a second tap on the row on its way out finds no member and does nothing
        pavel.findViewById(R.id.ivDel).performClick();
        idle();
        String members = null;
        // The group's members are read from a fresh dialog list for network 3 and must be exactly
        // "300,301".
        for (com.cydeno.flipsi.objects.Dialog dialog : result(new DialogsRequest(3, 30L, 0L, app), null).getDialogList()) {
            if (dialog.getDialogId().equals(groupId)) members = dialog.getUsersIds();
        }
        assertEquals("300,301", members);

        // the stored dialog, which the chat reads back after Back, learns of it too
        final String id = groupId;
        waitFor("the stored group without Pavel", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "300,301".equals(manager.getDbHelper().getDao(com.cydeno.flipsi.objects.Dialog.class)
                        .queryBuilder().where().eq("did", id).queryForFirst().getUsersIds());
            }
        });
        main.onBackPressed();
        final TextView status = (TextView) shown(ChatFragment.class).getView().findViewById(R.id.tvStatus);
        // Advancing the main looper's clock by one second runs any work posted with a delay before
        // the status text is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the chat's member count", new Callable<Boolean>() {
            public Boolean call() {
                // contentEquals compares against whatever CharSequence the TextView holds, spanned
                // or not.
                return "2 members".contentEquals(status.getText());
            }
        });
    }

    @Test
    public void aBundledBackgroundPickedForTheDialogShowsBehindTheChat() {
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        // as ChooseBackgroundFragment saves a picked bundled one (assets/backgrounds/<name>/<name>.jpg); the
        // host's AssetManager.list("backgrounds") names the files below it, not the folders, so the grid is left out
        AppPrefs.saveBackground(new Background("backgrounds/sky/sky.jpg", 1), personalDialog(vk), app);
        main = openMainActivity();
        clickRow(shown(MessagesFragment.class), "Olga");

        final ImageView background = (ImageView) shown(ChatFragment.class).getView().findViewById(R.id.ivBackground);
        // drawScreen runs inside the poll because the image loads with fit(). That call waits for
        // a laid-out, pre-drawn view, so each poll lays the screen out again until the drawable is
        // set.
        waitFor("the background drawn", new Callable<Boolean>() {
            public Boolean call() {
                drawScreen();
                return background.getDrawable() != null;
            }
        });
        // The ImageView must also be visible, not only hold the picture.
        assertEquals(View.VISIBLE, background.getVisibility());
    }

    /** Waits until the dialog's newest message on the server (the given dialog, or the group) is a new one. */
    private String waitForTop(final int netId, final String dialogId, final String forwardedBody) {
        // A one-element array carries the dialog id out of the anonymous Callable.
        final String[] found = new String[1];
        waitFor("the message on the server", new Callable<Boolean>() {
            public Boolean call() {
                for (com.cydeno.flipsi.objects.Dialog dialog : ChatJobsTest.this.result(new com.cydeno.flipsi.network.requests.DialogsRequest(
                        netId, 30L, 0L, app), null).getDialogList()) {
                    // Only the first group dialog in the list is examined. Its id is kept even
                    // when its newest message does not match yet, so the value returned comes from
                    // the last poll.
                    if (dialog.isChat()) {
                        Message top = top(netId, dialog.getDialogId(), true);
                        found[0] = dialog.getDialogId();
                        // A match needs the first attachment's forwarded message to have the given
                        // body.
                        return top.getAttachs() != null && !top.getAttachs().isEmpty()
                                && forwardedBody.equals(top.getAttachs().iterator().next().getFwdMsg().getBody());
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private int countOf(int netId, String dialogId) {
        // Counts the messages that one history request returns for the dialog, read as a non-group
        // dialog with a request count of 50 from offset 0.
        return result(new MessageHistoryRequest(netId, dialogId, null, false, 50L, 0L, app), null).getMessages().size();
    }

    /**
     * Returns the first message of a 20-message history page, which these tests read as the
     * newest. It throws if the page is empty.
     */
    private Message top(int netId, String dialogId, boolean group) {
        return new ArrayList<>(result(new MessageHistoryRequest(netId, dialogId, null, group, 20L, 0L, app), null)
                .getMessages()).get(0);
    }

    /** Taps the row of the dialogs list that shows the text. */
    private void clickRow(final Fragment list, final String text) {
        // The row is looked up in the fragment's messagesList RecyclerView and tapped directly.
        row((RecyclerView) list.getView().findViewById(R.id.messagesList), text).performClick();
    }

    /** Lays the main screen out at 480x800 and lets what waits for the next frame (Picasso's fit()) run. */
    private void drawScreen() {
        View screen = main.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480 by 800, whatever size its content asks for.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // Dispatching pre-draw runs the listeners that wait for the next frame, so they run now.
        screen.getViewTreeObserver().dispatchOnPreDraw();
    }

    /** Taps the attachment that shows the text in the chat's messages (the item that takes the tap). */
    private void clickAttachment(ChatFragment chat, final String text) {
        final RecyclerView rows = (RecyclerView) chat.getView().findViewById(R.id.messagesList);
        final View[] found = new View[1];
        waitFor("an attachment " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Each poll searches the list as laid out, because the attachment exists as a view
                // only once its row is bound.
                found[0] = textView(laidOut(rows), text);
                return found[0] != null;
            }
        });
        // The loop below climbs from the matching text to the nearest ancestor with a click
        // listener, which is what a tap on the text would reach.
        View item = found[0];
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string, or null. Any ViewGroup that is not itself a match has its children searched.
     */
    private static View textView(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
