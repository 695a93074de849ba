/*
 * Lets the user see and manage the members of a group chat passed in as the "dialog" argument:
 * list members, open a profile, remove a member, or leave the chat after confirming. Each removal
 * sends a RemoveChatUserRequest, and only on success is the local Dialog changed and bindChat
 * called to redraw. When the Dialog's kicked value is 1, the screen hides the count and exit
 * button, shows the return button and empties the list. The fragment must be created through
 * newInstance, because onCreateView reads the argument.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.RemoveChatUserRequest;
import com.cydeno.flipsi.network.results.Result;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapters.ManageGroupListAdapter;
import com.cydeno.flipsi.ui.screen.profile.ProfileFragment;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.Arrays;

public class ManageGroupFragment extends BaseFragment implements ManageGroupListAdapter.OnManageClickListener {

    private RecyclerView membersList;
    private ImageView photoView;
    private TextView titleText;
    private EditText titleEdit;
    private ImageView actionButton;
    private TextView countText;
    private TextView exitButton;
    private TextView returnButton;
    /**
     * The chat being managed; removals and leaving change this object in place.
     */
    private Dialog chat;
    private ManageGroupListAdapter membersAdapter;

    public ManageGroupFragment() {
    }

    /**
     * Stores the chat as a Parcelable under "dialog", the key onCreateView reads.
     */
    public static Fragment newInstance(Dialog chat) {
        ManageGroupFragment fragment = new ManageGroupFragment();
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("dialog", chat);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_group, container, false);
        bindViews(view);

        // Read before bindChat, which needs both the views and the adapter set up above it.
        chat = (Dialog) getArguments().getParcelable("dialog");

        updateDrawer();
        bindChat();
        setupExitListener();
        return view;
    }

    private void bindViews(View view) {
        membersList = (RecyclerView) view.findViewById(R.id.list);
        titleEdit = (EditText) view.findViewById(R.id.etTitle);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        actionButton = (ImageView) view.findViewById(R.id.ivAction);
        photoView = (ImageView) view.findViewById(R.id.ivPhoto);
        countText = (TextView) view.findViewById(R.id.tvCount);
        exitButton = (TextView) view.findViewById(R.id.tvExit);
        returnButton = (TextView) view.findViewById(R.id.tvReturn);
    }

    protected void updateDrawer() {
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        membersList.setLayoutManager(llm);
        membersAdapter = new ManageGroupListAdapter(getActivity());
        membersAdapter.setClickListener(this);
        membersList.setAdapter(membersAdapter);
    }

    @Override
    public void onItemClick(User user, View sharedImage) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, ProfileFragment.newInstance(user), "ProfileFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Removes a member without asking for confirmation. On success it drops the user from the
     * members, removes the uid from the comma-separated ids string, saves the Dialog and redraws.
     * On failure only a toast is shown.
     */
    @Override
    public void onDeleteClick(final User user) {
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).execute(new RemoveChatUserRequest(user.getUid(),
                chat.getDialogId(), chat.getNetworkId(), getActivity().getApplicationContext()), new RequestCallback() {
            @Override
            public void onRequestSuccess(Object object) {
                if (getActivity() != null) {
                    chat.getMembers().remove(user);
                    // Split, remove, join; for example, "a,b,c" without b becomes "a,c". Only the
                    // first entry equal to the uid is removed.
                    ArrayList<String> ids = new ArrayList<>(Arrays.asList(chat.getUsersIds().split(",")));
                    ids.remove(user.getUid());
                    chat.setUsersIds(TextUtils.join(",", ids));
                    FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).saveObject(chat, Dialog.class, null);
                    bindChat();
                }
            }

            @Override
            public void onRequestFailure(ServiceException spiceError) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Shows the title and a plural-aware member count. The adapter receives a copy of the members
     * so later edits to chat do not touch the list being shown.
     */
    private void bindChat() {
        titleText.setText(chat.getNameChat());

        int membersCount = chat.getMembers().size();
        countText.setText(getResources().getQuantityString(R.plurals.members, membersCount, membersCount));

        countText.setVisibility(chat.isKicked() == 1 ? View.GONE : View.VISIBLE);
        exitButton.setVisibility(chat.isKicked() == 1 ? View.GONE : View.VISIBLE);
        returnButton.setVisibility(chat.isKicked() == 1 ? View.VISIBLE : View.GONE);

        if (chat.isKicked() != 1) {
            membersAdapter.updateList(new ArrayList<User>(chat.getMembers()));
        } else {
            membersAdapter.clear();
        }
    }

    private void setupExitListener() {
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitConfirm();
            }
        });
    }

    private void showExitConfirm() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.alert_exit_chat)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveChat(findSelfUser());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Returns the first member whose uid equals the chat's own id, or null if no member matches.
     */
    private User findSelfUser() {
        User removedUser = null;
        for (User user : chat.getMembers()) {
            if (user.getUid().equals(chat.getMyId())) {
                removedUser = user;
                break;
            }
        }
        return removedUser;
    }

    /**
     * Sends the same removal request for the user's own uid. On success it removes that member,
     * sets kicked to 1, redraws, and records the kicked state through setDialogKicked. Unlike
     * onDeleteClick, it does not rewrite the ids string or call saveObject.
     */
    private void leaveChat(final User user) {
        final FlipsiWebSManager webs = FlipsiWebSManager.getInstance(getActivity().getApplicationContext());
        webs.execute(new RemoveChatUserRequest(user.getUid(), chat.getDialogId(), chat.getNetworkId(), getActivity().getApplicationContext()), new RequestCallback() {
            @Override
            public void onRequestSuccess(Object object) {
                onUserRemoved((Result) object);
            }

            @Override
            public void onRequestFailure(ServiceException spiceError) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
            }

            public void onUserRemoved(Result result) {
                // Checked because the response may arrive after the fragment has left its
                // activity, and the toast and views need it.
                if (getActivity() != null) {
                    LogUtils.log("ManageGroupFragment removeUser onRequestSuccess " + result.getResult());

                    Toast.makeText(getActivity(), getString(R.string.you_leave_chat), Toast.LENGTH_LONG).show();
                    chat.getMembers().remove(user);
                    chat.setKicked(1);
                    bindChat();

                    webs.setDialogKicked(chat.getDialogId(), chat.getNetworkId(), true);
                }
            }
        });
    }

    @Override
    protected int getTitleResId() {
        return R.string.members;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return true;
    }
}
