/*
 * Feeds a RecyclerView with a sorted list of Dialog objects followed by one footer row. A
 * SortedList ordered by last-message time holds the dialogs, and its adapter callback turns every
 * add, update, remove and batch into the matching notifyItem* call, so callers never notify by
 * hand. onBindViewHolder fills each row from its Dialog and wires the row, avatar and swipe-menu
 * buttons to a DialogActionListener. Click handlers look up the Dialog by the holder's position at
 * click time, not at bind time. The footer always sits at position dialogs.size(), and
 * footerVisible only shows or hides it.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.DateUtils;
import com.squareup.picasso.Picasso;
import com.tubb.smrv.SwipeHorizontalMenuLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class DialogsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Actions reported by the swipe-menu buttons; the archive button sends ARCHIVE or UNARCHIVE
     * depending on archiveMode when it is clicked.
     */
    public enum DialogAction {
        DELETE, ARCHIVE, UNARCHIVE
    }

    /**
     * Loaded once in the constructor and indexed by network id inside User.bindAvatar and
     * User.bindGroupAvatar.
     */
    private final TypedArray networkIconsSmall;
    private final TypedArray networkIconsColor;

    /**
     * Positions here equal adapter positions for dialog rows, because the callback forwards
     * changes to this adapter unshifted and the footer comes after all of them.
     */
    private SortedList<Dialog> dialogs;

    private DialogActionListener listener;
    /**
     * Read only when the footer is bound; the footer row is counted whether or not it is visible.
     */
    private boolean footerVisible;
    /**
     * Decides the archive button icon at bind time and the reported action at click time.
     */
    private boolean archiveMode;

    public interface DialogActionListener {
        void onDialogClick(Dialog dialog, View v);
        void onDialogAction(Dialog dialog, DialogAction action);
        void onUserClick(User user);
    }

    public DialogsAdapter(Context context) {
        Resources res = context.getResources();
        networkIconsSmall = res.obtainTypedArray(R.array.networkIconSmall);
        networkIconsColor = res.obtainTypedArray(R.array.networkIconColor);

        // SortedListAdapterCallback(this) maps each SortedList insertion, removal, move and change
        // onto this adapter's notifyItem* methods.
        dialogs = new SortedList<>(Dialog.class, new SortedListAdapterCallback<Dialog>(this) {
            @Override
            public int compare(Dialog d1, Dialog d2) {
                return compareByLastMessage(d1, d2);
            }
            // Sorts newest first: m2.compareTo(m1) reverses the natural order, so create times 200
            // and 100 put the 200 dialog first. A null dialog or a missing last message counts as
            // time 0 and so sinks to the end.
            public int compareByLastMessage(Dialog d1, Dialog d2) {
                Long m1 = 0L, m2 = 0L;
                if (d1 != null && d1.getLastMessage() != null) {
                    m1 = d1.getLastMessage().getCreateTime();
                }
                if (d2 != null && d2.getLastMessage() != null) {
                    m2 = d2.getLastMessage().getCreateTime();
                }
                return m2.compareTo(m1);
            }
            @Override
            public boolean areItemsTheSame(Dialog d1, Dialog d2) {
                return hasSameId(d1, d2);
            }
            @Override
            public boolean areContentsTheSame(Dialog d1, Dialog d2) {
                return hasSameContent(d1, d2);
            }

            // A false result makes SortedList dispatch a change and the row rebinds. Only name,
            // last message, its create time and unread count are compared. The create-time clause
            // runs only after equals on the last messages has succeeded, so d2's last message is
            // non-null by then.
            public boolean hasSameContent(Dialog d1, Dialog d2) {
                return (d1.getNameChat() != null ? d1.getNameChat().equals(d2.getNameChat()) : d2.getNameChat() == null) &&
                        (d1.getLastMessage() != null ? d1.getLastMessage().equals(d2.getLastMessage()) : d2.getLastMessage() == null) &&
                        (d1.getLastMessage() != null ? (d1.getLastMessage().getCreateTime() == d2.getLastMessage().getCreateTime()) : d2.getLastMessage() == null) &&
                        d1.getUnread() == d2.getUnread();
            }
            public boolean hasSameId(Dialog d1, Dialog d2) {
                return d1.getDialogId().equals(d2.getDialogId());
            }
        });
    }


    /**
     * Caches the views of one dialog row; swipeLayout holds the delete and archive buttons
     * revealed by a horizontal swipe.
     */
    class DialogViewHolder extends RecyclerView.ViewHolder {

        public final RelativeLayout photoBox;
        public final TextView nameView;

        private final ImageView avatar;
        private final ImageView networkIcon;
        private final ImageView vipIcon;
        public final TextView bodyView;
        public final TextView dateView;
        public final TextView countView;
        private final ImageView stateIcon;
        private final ImageView deleteButton;
        private final ImageView archiveButton;
        private final SwipeHorizontalMenuLayout swipeLayout;


        public DialogViewHolder(View view) {
            super(view);
            photoBox = (RelativeLayout) view.findViewById(R.id.photoBox);
            avatar = (ImageView) view.findViewById(R.id.ivPhoto);
            networkIcon = (ImageView) view.findViewById(R.id.ivIcon);
            vipIcon = (ImageView) view.findViewById(R.id.ivVip);
            nameView = (TextView) view.findViewById(R.id.tvName);
            bodyView = (TextView) view.findViewById(R.id.tvBody);
            dateView = (TextView) view.findViewById(R.id.tvDate);
            countView = (TextView) view.findViewById(R.id.tvCount);
            stateIcon = (ImageView) view.findViewById(R.id.iv_msg_state);
            deleteButton = (ImageView) view.findViewById(R.id.btnDelete);
            archiveButton = (ImageView) view.findViewById(R.id.btnArchive);
            swipeLayout = (SwipeHorizontalMenuLayout) view.findViewById(R.id.sml);
        }

    }

    /**
     * Holds the progress footer; binding only toggles its visibility.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        // Type 0 is a dialog row and type 1 the footer, as returned by getItemViewType.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messages_list_item_with_menu, parent, false);
                viewHolder = new DialogViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_footer_progress, parent, false);
                viewHolder = new FooterViewHolder(view);
                break;
            default:
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        int viewType = getItemViewType(position);

        switch(viewType) {
            case 0:
                final DialogViewHolder viewHolder = (DialogViewHolder) holder;
                Dialog item = dialogs.get(position);
                // Without a member list, the name is cleared and the avatar reset. Cancelling the
                // Picasso request first stops a load started for this recycled holder's earlier
                // dialog from overwriting the placeholder.
                if (item.getMembers() != null) {
                    ArrayList<User> members = new ArrayList<>(item.getMembers());
                    // Group chats take their name from getNameChat, then from the member list, and
                    // finally fall back to the dialog id, so the name view is never left empty.
                    if (item.isChat()) {
                        viewHolder.photoBox.setBackgroundColor(Color.TRANSPARENT);
                        User.bindGroupAvatar(item.getNetworkId(), viewHolder.avatar, viewHolder.networkIcon, viewHolder.vipIcon, networkIconsSmall, networkIconsColor);
                        String chatName = item.getNameChat();
                        if (chatName == null || chatName.isEmpty()) {
                            //сформируем его сами
                            chatName = Dialog.generateNameChat(members);
                        }
                        if (chatName.isEmpty()) {
                            chatName = item.getDialogId();
                        }
                        viewHolder.nameView.setText(chatName);
                    } else {
                        // The returned user is dereferenced directly, so a one-to-one dialog must
                        // resolve to a user here.
                        User user = User.getFromUser(members, item.getMyId());
                        User.bindAvatar(user, viewHolder.photoBox, viewHolder.avatar, viewHolder.networkIcon, viewHolder.vipIcon, networkIconsSmall, networkIconsColor);
                        viewHolder.nameView.setText(user.getName());
                    }
                } else {
                    viewHolder.nameView.setText("");
                    Picasso.with(viewHolder.itemView.getContext().getApplicationContext()).cancelRequest(viewHolder.avatar);
                    viewHolder.avatar.setImageResource(R.drawable.ava_round);
                }

                //для анимации в лолипопе
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Ids make the transition names unique per row, so a shared-element transition
                    // can target this row's photo and name.
                    viewHolder.photoBox.setTransitionName("photo_" + item.getDialogId());
                    viewHolder.nameView.setTransitionName("name_" + item.getDialogId());
                }

                Message msg = item.getLastMessage();
                if (msg != null) {

                    // A message with a system value shows a generic label instead of its body.
                    if (msg.getSystem() == null) {
                        viewHolder.bodyView.setText(msg.getBody());
                    } else {
                        viewHolder.bodyView.setText(R.string.system_msg);
                    }

                    final Context context = viewHolder.itemView.getContext();
                    Collection<Attachment> attachs = msg.getAttachs();
                    // Only the first attachment is used, and its type label replaces whatever body
                    // text was set just above.
                    if (attachs != null && attachs.size() > 0) {
                        Attachment att = attachs.iterator().next();
                        String attachTypeStr = Attachment.getAttachTypeString(att.getType(), context);
                        viewHolder.bodyView.setText(attachTypeStr);
                    }
                    // Create time is in seconds and Date wants milliseconds, so 60 becomes 60000.
                    Date date = new Date(msg.getCreateTime() * 1000);
                    viewHolder.dateView.setText(DateUtils.getInstance().formatRelativeDate(date, true, false, context));
                    viewHolder.countView.setText(String.valueOf(item.getUnread()));
                    viewHolder.countView.setVisibility(item.getUnread() > 0 ? View.VISIBLE : View.GONE);

                    // Outgoing messages show a state icon; a state with no drawable (resId 0)
                    // hides it again.
                    viewHolder.stateIcon.setVisibility(msg.isOutbox() ? View.VISIBLE : View.GONE);
                    if (msg.isOutbox()) {
                        int resId = Message.getStateResId(msg.getState());
                        if (resId == 0) {
                            viewHolder.stateIcon.setVisibility(View.GONE);
                        } else {
                            viewHolder.stateIcon.setVisibility(View.VISIBLE);
                            viewHolder.stateIcon.setImageDrawable(context.getResources().getDrawable(resId));
                        }
                    }

                } else {
                    // Clearing every field keeps a recycled row from showing the previous dialog's
                    // text, date and counters.
                    viewHolder.bodyView.setText("");
                    viewHolder.dateView.setText("");
                    viewHolder.countView.setVisibility(View.GONE);
                    viewHolder.stateIcon.setVisibility(View.GONE);
                }

                // Listeners are replaced on every bind. They read getAdapterPosition() when
                // clicked because rows move as the sorted list reorders, and NO_POSITION (row
                // being removed or pending layout) is ignored.
                viewHolder.itemView.setClickable(true);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int clickPosition = viewHolder.getAdapterPosition();
                        if (listener != null && clickPosition != RecyclerView.NO_POSITION) {
                            listener.onDialogClick(dialogs.get(clickPosition), v);
                        }
                    }
                });
                viewHolder.photoBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int clickPosition = viewHolder.getAdapterPosition();
                        if (listener != null && clickPosition != RecyclerView.NO_POSITION) {
                            Dialog item = dialogs.get(clickPosition);
                            // Avatar taps do nothing for group chats or dialogs without members. A
                            // support user opens the dialog, with the whole row as the shared
                            // view, instead of the user profile.
                            if (item.isChat() || item.getMembers() == null) {
                                return;
                            }
                            ArrayList<User> members = new ArrayList<>(item.getMembers());
                            User user = User.getFromUser(members, item.getMyId());
                            if (user.isSupport()) {
                                listener.onDialogClick(dialogs.get(clickPosition), viewHolder.itemView);
                            } else {
                                listener.onUserClick(user);
                            }
                        }
                    }
                });
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int clickPosition = viewHolder.getAdapterPosition();
                        if (listener != null && clickPosition != RecyclerView.NO_POSITION) {
                            listener.onDialogAction(dialogs.get(clickPosition), DialogAction.DELETE);
                        }
                        // The menu closes even when no listener is set or the position is gone.
                        viewHolder.swipeLayout.smoothCloseMenu();
                    }
                });
                // The icon reflects archiveMode as of this bind; the click below reads the field
                // again when tapped.
                viewHolder.archiveButton.setImageResource(archiveMode ? R.drawable.ic_unarchive_vector : R.drawable.ic_archive_vector);
                viewHolder.archiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int clickPosition = viewHolder.getAdapterPosition();
                        if (listener != null && clickPosition != RecyclerView.NO_POSITION) {
                            listener.onDialogAction(dialogs.get(clickPosition),
                                    archiveMode ? DialogAction.UNARCHIVE : DialogAction.ARCHIVE);
                        }
                        viewHolder.swipeLayout.smoothCloseMenu();
                    }
                });
                break;
            case 1:
                holder.itemView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);
                break;
        }

    }


    public void setListener(DialogActionListener listener) {
        this.listener = listener;
    }

    /**
     * Scans dialogs in order and stops at the first one-to-one dialog whose other user has this
     * uid. The copied list holds the same User objects, so setOnline changes the dialog's own
     * member. updateDialogAt then asks SortedList to refresh that row.
     */
    public void updateUserOnline(String uid, boolean online) {
        for(int i=0; i<dialogs.size(); i++) {
            Dialog item = dialogs.get(i);
            if (item.isChat() || item.getMembers() == null) {
                continue;
            }
            ArrayList<User> members = new ArrayList<>(item.getMembers());
            User user = User.getFromUser(members, item.getMyId());
            if (user != null && user.getUid().equals(uid)) {
                user.setOnline(online);
                updateDialogAt(i, item);
                return;
            }
        }

    }

    /**
     * With 3 dialogs, positions 0 to 2 are dialogs and position 3 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == dialogs.size()) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // The extra one is the footer row, present even when hidden.
        return dialogs.size() + 1;
    }

    public Dialog getDialog(int position) {
        return dialogs.get(position);
    }

    /**
     * Returns the index where SortedList placed the dialog in last-message order.
     */
    public int addDialog(Dialog item) {
        return dialogs.add(item);
    }

    /**
     * If the new item's last-message time differs, SortedList also moves the row to keep the
     * order.
     */
    public void updateDialogAt(int position, Dialog dialog) {
        dialogs.updateItemAt(position, dialog);
    }

    /**
     * Merges a new list into the current one inside one batch, so the callback coalesces
     * notifications. Pass one removes dialogs absent from newDialogs, judged by Dialog.equals.
     * Pass two finds each new dialog by id with a linear search, then updates it in place or adds
     * it.
     */
    public void setDialogs(List<Dialog> newDialogs) {
        dialogs.beginBatchedUpdates();
        // Walking backwards keeps the indices still to be visited valid after each removal.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            final Dialog model = dialogs.get(i);
            if (!newDialogs.contains(model)) {
                dialogs.removeItemAt(i);
            }
        }
        // обновляем элементы
        for (Dialog newItem : newDialogs) {
            int index = -1;
            for(int i=0; i<dialogs.size(); i++) {
                if (newItem.getDialogId().equals(getDialog(i).getDialogId())) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                updateDialogAt(index, newItem);
            } else {
                addDialog(newItem);
            }
        }
        dialogs.endBatchedUpdates();
    }

    public boolean removeDialog(Dialog item) {
        // Returns false when SortedList finds no matching item.
        return dialogs.remove(item);

    }

    /**
     * Removing from the end inside a batch avoids shifting the remaining items and lets the
     * removals be reported together.
     */
    public void clear() {
        dialogs.beginBatchedUpdates();
        while (dialogs.size() > 0) {
            dialogs.removeItemAt(dialogs.size() - 1);
        }
        dialogs.endBatchedUpdates();
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        // Only the footer row at index dialogs.size() is rebound.
        notifyItemChanged(dialogs.size());
    }

    public int getDialogCount() {
        return dialogs.size();
    }

    public void setArchiveMode(boolean archiveMode) {
        // No notification is sent, so rows already on screen keep their icon until they rebind.
        this.archiveMode = archiveMode;
    }
}
