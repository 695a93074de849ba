package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.requests.MessageHistoryRequest;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.FwdMessage;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.objects.Sticker;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.screen.ChatFragment;
import com.cydeno.flipsi.ui.screen.MessagesFragment;
import com.cydeno.flipsi.ui.screen.RepostTargetFragment;
import com.cydeno.messagebarlib.MessageBarFragment;
import com.cydeno.messagebarlib.stickers.StickerFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** J13 (forward to another chat) and J25 (a sticker on net 0) through the chat screens. */
public class ChatJobsTest extends BackgroundTestBase {

    private MainActivity main;

    @Test
    public void j13AForwardedMessageGoesToTheChatPickedFromTheList() {
        Account vk = account(3, "300", "vk-ivan");
        connect(1, vk);
        String personalId = personalDialog(vk);
        main = openMainActivity();
        Message original = top(3, personalId, false);

        // as ChatFragment's "forward" builds the attachment and opens the picker
        String baseId = original.getFromId() + "_" + original.getCreateTime();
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
        main.getFragmentManager().beginTransaction().replace(R.id.container,
                RepostTargetFragment.newInstance(3, forward), "RepostTargetFragment").addToBackStack(null).commit();

        clickRow(shown(RepostTargetFragment.class), "Weekend");
        ChatFragment chat = (ChatFragment) shown(ChatFragment.class);
        View send = chat.getView().findViewById(R.id.ivSend);
        assertTrue(send.isEnabled());
        send.performClick();

        String groupId = waitForTop(3, null, original.getBody());
        Message sent = top(3, groupId, true);
        Attachment attachment = sent.getAttachs().iterator().next();
        assertEquals(9, attachment.getType());
        assertEquals(original.getFromId(), attachment.getFwdMsg().getFromId());
    }

    @Test
    public void j25AStickerFromABoughtPackIsSentOnFlipsi() throws Exception {
        Account flipsi = account(0, "100", "flipsi-anna");
        // with VK's dialogs in the same list
        connect(2, flipsi, account(3, "300", "vk-ivan"));
        String dialogId = personalDialog(flipsi);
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
        chat.onStickerPacketSelected("12", new StickerFragment.StickersCallback() {
            @Override
            public void onStickersLoaded(ArrayList<com.cydeno.messagebarlib.stickers.Sticker> loaded) {
                stickers.set(loaded);
            }
        });
        MessageBarFragment bar = (MessageBarFragment) chat.getFragmentManager().findFragmentById(R.id.message_container);
        com.cydeno.messagebarlib.stickers.Sticker picked = await("the pack's stickers", stickers).get(0);
        final int before = countOf(0, dialogId);
        bar.onStickerSelected(picked);

        final String id = dialogId;
        waitFor("the sticker on the server", new Callable<Boolean>() {
            public Boolean call() {
                return countOf(0, id) > before;
            }
        });
        Message sent = top(0, dialogId, false);
        Attachment attachment = sent.getAttachs().iterator().next();
        assertEquals(15, attachment.getType());
        assertEquals("12_3", attachment.getSticker().getSid());
    }

    /** Waits until the dialog's newest message on the server (the given dialog, or the group) is a new one. */
    private String waitForTop(final int netId, final String dialogId, final String forwardedBody) {
        final String[] found = new String[1];
        waitFor("the message on the server", new Callable<Boolean>() {
            public Boolean call() {
                for (com.cydeno.flipsi.objects.Dialog dialog : ChatJobsTest.this.call(new com.cydeno.flipsi.network.requests.DialogsRequest(
                        netId, 30L, 0L, app), null).getDialogList()) {
                    if (dialog.isChat()) {
                        Message top = top(netId, dialog.getDialogId(), true);
                        found[0] = dialog.getDialogId();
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
        return call(new MessageHistoryRequest(netId, dialogId, null, false, 50L, 0L, app), null).getMessages().size();
    }

    private Message top(int netId, String dialogId, boolean group) {
        return new ArrayList<>(call(new MessageHistoryRequest(netId, dialogId, null, group, 20L, 0L, app), null)
                .getMessages()).get(0);
    }

    /** Taps the row of the dialogs list that shows the text. */
    private void clickRow(final Fragment list, final String text) {
        final RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.messagesList);
        final View[] row = new View[1];
        waitFor("a row with " + text, new Callable<Boolean>() {
            public Boolean call() {
                rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                rows.layout(0, 0, 480, 1600);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (shows(rows.getChildAt(i), text)) {
                        row[0] = rows.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        row[0].performClick();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return String.valueOf(((TextView) view).getText()).contains(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private Fragment shown(final Class<? extends Fragment> type) {
        final Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                found[0] = main.getFragmentManager().findFragmentById(R.id.container);
                return type.isInstance(found[0]) && found[0].getView() != null;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }
}
