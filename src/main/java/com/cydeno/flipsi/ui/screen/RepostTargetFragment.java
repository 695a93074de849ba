/*
 * Lists the dialogs of one network so the user can pick where to repost one or more attachments.
 * The factories store the network id and attachment list in the arguments, and onResume narrows
 * the inherited networkIds to that single id before the superclass resumes. reloadDialogs then
 * loads dialogs for it. Tapping a dialog empties the back stack and swaps in a ChatFragment built
 * by createChatFragment, which hands the stored attachments to the chat as pending. Drawer updates
 * and broadcast registration from the superclass are turned off.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionInflater;
import android.view.View;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;

public class RepostTargetFragment extends MessagesFragment {

    /**
     * Wraps the single attachment in a one-element list, so both factories produce the same
     * argument layout.
     */
    public static RepostTargetFragment newInstance(int networkId, Attachment attachment) {
        ArrayList<Attachment> attachmentList = new ArrayList<>();
        attachmentList.add(attachment);
        return newInstance(networkId, attachmentList);
    }

    public static RepostTargetFragment newInstance(int networkId, ArrayList<Attachment> attachmentList) {
        RepostTargetFragment f = new RepostTargetFragment();
        Bundle args = new Bundle(2);
        args.putInt("network_id", networkId);
        args.putParcelableArrayList("repost_attach_list", attachmentList);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void openChat(Dialog dialog, View view) {
        LogUtils.log("RepostTargetFragment openChat1 ");
        // Sets the unread count to zero before the chat opens.
        dialog.setUnread(0);

        FragmentManager fragmentManager = getFragmentManager();
        final android.app.Activity activity = getActivity();
        //clear all views from back stack
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Goes through the override below, so the chat receives the repost attachments.
        ChatFragment chatFragment = createChatFragment(dialog);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The tag is this class's simple name, not the chat's.
        fragmentTransaction.replace(R.id.container, chatFragment, RepostTargetFragment.this.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(null);

        // Shared-element transitions need API 21. The tapped row's photoBox and tvName views are
        // paired with the chat's views by their transition names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            chatFragment.setSharedElementEnterTransition(TransitionInflater.from(activity).inflateTransition(R.transition.change_image_transform));
            chatFragment.setEnterTransition(TransitionInflater.from(activity).inflateTransition(android.R.transition.fade));
            View img = view.findViewById(R.id.photoBox);
            View text = view.findViewById(R.id.tvName);
            fragmentTransaction.addSharedElement(img, img.getTransitionName());
            fragmentTransaction.addSharedElement(text, text.getTransitionName());
        }

        fragmentTransaction.commit();
    }

    @Override
    protected ChatFragment createChatFragment(Dialog dialog) {
        ChatFragment chatFragment = super.createChatFragment(dialog);
        // Reads the list that newInstance saved under repost_attach_list. This requires the
        // fragment to have been made through one of the factories, since otherwise getArguments
        // has no such entry.
        chatFragment.setPendingAttachments(getArguments().<Attachment>getParcelableArrayList("repost_attach_list"));
        return chatFragment;
    }

    @Override
    protected void reloadDialogs(boolean firstStep) {
        // Loads nothing once the fragment is detached. The firstStep flag is ignored, so every
        // reload calls loadDialogs with 0L for the current networkIds.
        if (getActivity() != null) {
            loadDialogs(0L, networkIds);
            isFirstLoad = false;
        }
    }

    @Override
    protected void updateDrawer() {
        //do nothing
    }

    @Override
    protected void registerBroadcastReceiver() {
        //do nothing
    }

    @Override
    public void onResume() {
        // Set before super.onResume, so the list holds only the chosen network by the time the
        // superclass resumes.
        int selectedPageId = getArguments().getInt("network_id");
        networkIds.clear();
        networkIds.add(selectedPageId);
        super.onResume();
    }

    @Override
    protected int getTitleResId() {
        return R.string.repost;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

}
