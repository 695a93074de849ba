/*
 * Shows a chat conversation as a RecyclerView list, with incoming, outgoing and system message
 * rows, a loading row at the top and sticky day headers. Messages live in a SortedList ordered by
 * creation time, and the list's callback turns each insert, update, move and removal into adapter
 * notifications. While hasMore is true, a blank placeholder Message sits at index 0 and is shown
 * as the progress row. Binding reads a shared in-memory user cache to show sender names. On a
 * cache miss it loads users asynchronously and writes the result into the row only if the holder
 * still shows the same message. Attachment views come from an AttachInjector that reports back
 * through onItemBind, and the isBinding flag keeps those reports from notifying the adapter in the
 * middle of a bind.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.objects.Attachment;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.AttachInjector;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.DisplayUtils;
import com.cydeno.flipsi.utils.LinkUtils;
import com.cydeno.flipsi.utils.LogUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AttachInjector.ItemBindListener, AttachInjector.UserProvider,
        StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    /**
     * Kept ascending by compareMessages. Every adapter position maps straight to an index here,
     * the placeholder included.
     */
    private final SortedList<Message> messages;
    private final DateUtils dateFormatter;

    /**
     * Pixel sizes used only by the bubble layout maths in bindMessage. They are converted from dp
     * once, in the constructor.
     */
    private final int bubbleMargin;
    private final int bubblePadding;
    private final int maxBubbleWidth;
    /**
     * Width of the default display, read once at construction.
     */
    private final int screenWidth;

    /**
     * Builds attachment views for bindMessage, and calls back into this adapter for users and for
     * re-bind requests.
     */
    private final AttachInjector attachmentManager;
    /**
     * Cache of known users that getUser searches. It grows as asynchronous loads finish, and
     * setUsers can replace it with the caller's own list object.
     */
    private ArrayList<User> users = new ArrayList<>();

    /**
     * Compared with equals, so Message equality decides membership. Kept sorted by creation time
     * each time toggleSelection runs.
     */
    private ArrayList<Message> selectedMessages = new ArrayList<>();

    /**
     * True while a placeholder item occupies index 0. getItemViewType, getHeaderId and
     * getMessageCount all depend on this.
     */
    private boolean hasMore = true;

    private ItemListener itemListener;

    private SelectionListener selectionListener;

    /**
     * True only while onBindViewHolder or onBindHeaderViewHolder is running.
     */
    private boolean isBinding;

    /**
     * The dimension fields must be set before the AttachInjector is built, because it takes
     * maxBubbleWidth. The placeholder is added once the SortedList exists, since hasMore starts as
     * true.
     */
    public ChatListAdapter(Context context) {
        bubbleMargin = (int) DisplayUtils.dpToPx(58f, context);
        bubblePadding = (int) DisplayUtils.dpToPx(17f, context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Example: a 1080 px wide screen gives a 756 px bubble limit.
        maxBubbleWidth = (int) (screenWidth * 0.7f);
        dateFormatter = DateUtils.getInstance();

        // The SortedListAdapterCallback passes SortedList changes on to this adapter as item
        // notifications, so callers only change the list and never notify by hand.
        messages = new SortedList<>(Message.class, new SortedListAdapterCallback<Message>(this) {
            @Override
            public int compare(Message o1, Message o2) {
                return compareMessageOrder(o1, o2);
            }

            @Override
            public boolean areContentsTheSame(Message oldItem, Message newItem) {
                return areMessagesContentSame(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(Message item1, Message item2) {
                return areMessagesIdSame(item1, item2);
            }

            public int compareMessageOrder(Message o1, Message o2) {
                return ChatListAdapter.this.compareMessages(o1, o2);
            }

            // Decides whether SortedList reports a changed row. Two nulls count as the same, and a
            // single null does not. Otherwise the bodies must both be non-null and equal, the
            // creation times must match, and the attachment lists must be both null or both
            // non-null with equal sizes. Example: two messages whose bodies are both null count as
            // different, because isBodySame needs non-null bodies.
            public boolean areMessagesContentSame(Message oldItem, Message newItem) {
                boolean same = true;
                if (oldItem != null || newItem != null) {
                    if (oldItem == null) {
                        same = false;
                    } else if (newItem == null) {
                        same = false;
                    } else {
                        boolean isBodySame = oldItem.getBody() != null && newItem.getBody() != null
                                && oldItem.getBody().equals(newItem.getBody())
                                && oldItem.getCreateTime() == newItem.getCreateTime();

                        if (!isBodySame) {
                            same = false;
                        } else {
                            if (oldItem.getAttachs() == null) {
                                if (newItem.getAttachs() != null) same = false;

                            } else {
                                if (newItem.getAttachs() == null) {
                                    same = false;
                                } else {
                                    if (oldItem.getAttachs().size() != newItem.getAttachs().size())
                                        same = false;
                                }
                            }
                        }
                    }
                }
                return same;
            }

            // A null id never matches anything, so the placeholder and other messages without ids
            // are never merged with an existing entry.
            public boolean areMessagesIdSame(Message item1, Message item2) {
                return item1 != null && item1.getId() != null
                        && item2 != null && item2.getId() != null
                        && item1.getId().equals(item2.getId());
            }
        });
        // Its position depends on compareMessages, and setHasMore later removes index 0 on the
        // assumption that the placeholder sorts first.
        messages.add(new Message()); //first item is always show more empty message

        attachmentManager = new AttachInjector(maxBubbleWidth, context);
        attachmentManager.setUserProvider(this);
        attachmentManager.setItemBindListener(this);
    }

    public void setAttachmentListener(AttachInjector.AttachClickListener attachmentListener) {
        attachmentManager.setClickListener(attachmentListener);
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type numbers here must match the values getItemViewType returns. Any other
        // number throws.
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0: { // incoming message
                View convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_message_in_item, parent, false);
                holder = new MessageViewHolder(convertView);
                break;
            }
            case 1: { // outgoing message
                View convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_message_out_item, parent, false);
                holder = new MessageViewHolder(convertView);
                break;
            }
            case 2: { // system message
                View convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_message_system_item, parent, false);
                holder = new SystemViewHolder(convertView);
                break;
            }

            case 3: { // date header
                View convert = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_date_header, parent, false);
                holder = new DateViewHolder(convert);
                break;
            }
            case 4: { // loading progress
                View convert = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_footer_progress, parent, false);
                holder = new FooterViewHolder(convert);
                break;
            }
            default:
                throw new RuntimeException("there is no type that matches the type "
                        + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // getMessage clamps the position, so this never reads outside the list.
        final Message message = getMessage(position);
        View itemView = holder.itemView;
        // Set around every bind so that onItemBind can tell a callback raised synchronously from
        // inside this bind, such as one from attachmentManager, from a later one.
        isBinding = true;
        // View type 3 is not handled here, because date headers are bound through
        // onBindHeaderViewHolder.
        switch (getItemViewType(position)) {
            case 0:
            case 1: {
                bindMessage(message, (MessageViewHolder) holder);
                break;
            }
            case 2: {
                bindSystemMessage(message, (SystemViewHolder) holder);
                break;
            }
            case 4: {
                // Turns the progress row off instead of removing it whenever hasMore is false and
                // a bind still reaches type 4.
                itemView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
                break;
            }
        }
        isBinding = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View convert = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_date_header, parent, false);
        return new DateViewHolder(convert);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The flag is set here too, so attachment callbacks fired while a header is bound are
        // ignored in the same way.
        isBinding = true;
        Message message = getMessage(position);
        DateViewHolder dateViewHolder = (DateViewHolder) holder;

        // createTime is in seconds, so it is scaled to the milliseconds Date expects.
        Date msgDate = new Date(message.getCreateTime() * 1000L);
        dateViewHolder.dateText.setText(dateFormatter.formatDate(msgDate, holder.itemView.getContext()));
        isBinding = false;
    }

    private void bindMessage(final Message message, final MessageViewHolder holder) {
        Context context = holder.itemView.getContext();

        int iconResId;
        // Only incoming group messages show a sender name.
        if (!message.isOutbox() && message.isGroupChat()) {
            String fromId = message.getFromId();
            User user = getUser(fromId);
            if (user != null) {
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(user.getName());
            } else {
                // Cache miss: the name is filled in later, once the user loads.
                UserSource source = UserSource.create(message.getNetworkId(), context.getApplicationContext());
                ArrayList<String> toLoadIds = new ArrayList<>();
                toLoadIds.add(fromId);
                source.loadUsersByIds(toLoadIds, true, new UserSource.UserListCallback() {
                    @Override
                    public void onUsersLoaded(List<User> usersArray) {
                        if (users != null && usersArray != null && usersArray.size() > 0) {
                            User user = usersArray.get(0);
                            onUserLoaded(user);
                            // The holder may have been recycled for another row by the time the
                            // load finishes. The name is written only if the holder still sits at
                            // a valid position holding the same message.
                            int pos = holder.getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION && message.equals(getMessage(pos))) {
                                holder.nameView.setVisibility(View.VISIBLE);
                                holder.nameView.setText(user.getName());
                            }
                        }
                    }
                });
            }
        }
        Drawable stateIcon = null;
        // A state resource id of 0 means no icon. INVISIBLE keeps the icon's space in the layout,
        // while GONE would remove it.
        if (message.isOutbox()) {
            iconResId = Message.getStateResId(message.getState());
            if (iconResId == 0) {
                holder.stateIcon.setVisibility(View.INVISIBLE);
            } else {
                stateIcon = context.getResources().getDrawable(iconResId);
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.stateIcon.setImageDrawable(stateIcon);
            }
        }

        // This string is measured below, so the width test uses the exact text that is shown.
        String date = DateUtils.getInstance().formatTime(new Date(message.getCreateTime() * 1000L), context);
        holder.dateView.setText(date);

        String body = message.getBody();
        if (body != null && !body.isEmpty()) {
            final Paint textPaint = holder.messageView.getPaint();
            // Measured on one line with no wrapping, which gives the text's full width.
            int msgWidthPx = (int) textPaint.measureText(body);
            // The time-and-state placement below applies only to text-only bubbles. The attachment
            // branch further down sets its own placement.
            if (message.getAttachs() == null || message.getAttachs().size() == 0) {
                // Example: screenWidth 1080 and bubbleMargin 174 give 906. With an 80 px time and
                // a 40 px icon, availableTextWidth is 786.
                int availableWidth = screenWidth - bubbleMargin;
                int dateWidth = (int) holder.dateView.getPaint().measureText(date);
                int stateWidth = stateIcon != null ? stateIcon.getIntrinsicWidth() : 0;
                int availableTextWidth = availableWidth - stateWidth - dateWidth;

                int userNameWidth = 0;
                if (message.isGroupChat() && !message.isOutbox()) {
                    userNameWidth = (int) holder.nameView.getPaint().measureText(holder.nameView.getText().toString());
                }

                // The sender name is wider than the text and the time together, so the time lines
                // up under the right edge of the name.
                if (dateWidth + msgWidthPx < userNameWidth) {
                    RelativeLayout.LayoutParams timeStateParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    timeStateParams.addRule(RelativeLayout.ALIGN_RIGHT, holder.nameView.getId());
                    timeStateParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.messageView.getId());
                    holder.timeStateLayout.setLayoutParams(timeStateParams);
                } else {

                    // The whole text and the time fit on one line, so the time is placed right
                    // after the text. END_OF is used only on API 17 and above, and RIGHT_OF is the
                    // fallback before that.
                    if (msgWidthPx < availableTextWidth) {
                        RelativeLayout.LayoutParams timeStateParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        timeStateParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.messageView.getId());
                        if (android.os.Build.VERSION.SDK_INT >= 17) {
                            timeStateParams.addRule(RelativeLayout.END_OF, holder.messageView.getId());
                        } else {
                            timeStateParams.addRule(RelativeLayout.RIGHT_OF, holder.messageView.getId());
                        }
                        holder.timeStateLayout.setLayoutParams(timeStateParams);
                    } else {
                        // Too long for one line with the time beside it. The text is set and
                        // measured at the most width it may take, so its Layout shows where the
                        // lines wrap.
                        holder.messageView.setText(body);
                        // Example: 906 + 51 gives a 957 px limit for the wrapped text.
                        int measureSpecW = View.MeasureSpec.makeMeasureSpec(availableWidth + bubblePadding, View.MeasureSpec.AT_MOST);
                        int measureSpecH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        holder.messageView.measure(measureSpecW, measureSpecH);

                        // getLayout is read only when lineCount exceeds 1, because the measure
                        // call above is what builds that Layout.
                        int lineCount = holder.messageView.getLineCount();
                        if (lineCount > 1) {
                            int lastLineStart = holder.messageView.getLayout().getLineStart(lineCount - 1);
                            String lastLine = body.substring(lastLineStart, holder.messageView.getLayout().getLineEnd(lineCount - 1));

                            int lastLineWidth = (int) textPaint.measureText(lastLine);
                            // If the last wrapped line leaves no room, the time drops below the
                            // text. If it leaves room, the time sits at the bottom right, level
                            // with that line.
                            if (lastLineWidth > availableTextWidth) {
                                RelativeLayout.LayoutParams timeStateParams = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                timeStateParams.addRule(RelativeLayout.ALIGN_RIGHT, holder.messageView.getId());
                                timeStateParams.addRule(RelativeLayout.BELOW, holder.messageView.getId());
                                holder.timeStateLayout.setLayoutParams(timeStateParams);
                            } else {
                                if (lastLineWidth < availableTextWidth) {
                                    RelativeLayout.LayoutParams timeStateParams = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    timeStateParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.messageView.getId());
                                    timeStateParams.addRule(RelativeLayout.ALIGN_RIGHT, holder.messageView.getId());
                                    holder.timeStateLayout.setLayoutParams(timeStateParams);
                                }
                            }
                        } else {
                            // The text still fits on one line after measuring, but with no room
                            // beside it for the time, so the time goes below.
                            RelativeLayout.LayoutParams timeStateParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            timeStateParams.addRule(RelativeLayout.ALIGN_RIGHT, holder.messageView.getId());
                            timeStateParams.addRule(RelativeLayout.BELOW, holder.messageView.getId());
                            holder.timeStateLayout.setLayoutParams(timeStateParams);
                        }
                    }
                }
            }

            // The text is set again whichever branch ran, since only the wrapping branch sets it
            // above.
            holder.messageView.setVisibility(View.VISIBLE);
            holder.messageView.setText(body);
            // Link handling replaces the view's own touch handling, so text clicks and long clicks
            // are forwarded here to the item listener as well.
            if (LinkUtils.containsLinks(body)) {
                // The message is read again by position at click time rather than captured, so a
                // shifted row still reports its current item. NO_POSITION clamps to index 0 in
                // getMessage.
                LinkUtils.setLinkClickListener(holder.messageView, new LinkUtils.LinkClickListener() {
                    @Override
                    public void onLinkClick(String link) {}

                    @Override
                    public void onTextClick() {
                        if (itemListener != null) {
                            itemListener.onItemClick(getMessage(holder.getAdapterPosition()), holder.itemView);
                        }
                    }
                });

                holder.messageView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (itemListener != null) {
                            itemListener.onItemLongClick(getMessage(holder.getAdapterPosition()), holder.itemView);
                        }
                        return true;
                    }
                });
            }
        } else {
            holder.messageView.setVisibility(View.GONE);
        }


        // Selection wins over direction. A selected bubble uses the selection colour whether it is
        // incoming or outgoing.
        int bubbleColorResId = selectedMessages.contains(message) ? R.color.chat_msg_sel_bg : message.isOutbox() ? R.color.chat_msg_out_bg : R.color.chat_msg_in_bg;

        // MULTIPLY tints the bubble shape with the chosen colour.
        Drawable background = context.getResources().getDrawable(message.isOutbox() ? R.drawable.message_out : R.drawable.message_in);
        background.setColorFilter(context.getResources().getColor(bubbleColorResId), PorterDuff.Mode.MULTIPLY);
        holder.bubbleLayout.setBackgroundDrawable(background);


        //attachments
        holder.attachLayout.removeAllViews();
        // removeAllViews runs first because recycled holders still hold the views of the previous
        // message's attachments.
        final Collection<Attachment> attachs = message.getAttachs();
        if (attachs != null && attachs.size() > 0) {
            holder.attachLayout.setVisibility(View.VISIBLE);
            ArrayList<Attachment> sortedAttachs = new ArrayList<>(attachs);
            // The last attachment, in the collection's iteration order, decides where the time
            // goes.
            int lastAttachType = Attachment.TYPE_UNKNOWN;

            if (sortedAttachs.size() > 0) {
                lastAttachType = sortedAttachs.get(sortedAttachs.size() - 1).getType();
            }
            // The adapter position is handed over so that AttachInjector can later ask for this
            // row to be re-bound through onItemBind.
            attachmentManager.insertAttachments(sortedAttachs, holder.attachLayout, holder.getAdapterPosition());

            // The time is placed either inside the bottom of the attachment area or below it, and
            // always right-aligned to it.
            RelativeLayout.LayoutParams timeStateParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // these attachment types leave room for the time inside their own layout
            if (lastAttachType == Attachment.TYPE_AUDIO || lastAttachType == Attachment.TYPE_DOC || lastAttachType == Attachment.TYPE_WALL) {
                timeStateParams.addRule(RelativeLayout.ALIGN_BOTTOM, holder.attachLayout.getId());
            } else {
                timeStateParams.addRule(RelativeLayout.BELOW, holder.attachLayout.getId());
            }

            timeStateParams.addRule(RelativeLayout.ALIGN_RIGHT, holder.attachLayout.getId());
            holder.timeStateLayout.setLayoutParams(timeStateParams);


            // Text in a bubble with attachments stretches to the full bubble width, the same width
            // the AttachInjector was built with. Text-only bubbles wrap to their content.
            holder.messageView.getLayoutParams().width = maxBubbleWidth;
        } else {
            holder.attachLayout.setVisibility(View.GONE);
            holder.messageView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Both listeners are set on every bind, replacing the ones left over from the holder's
        // previous message.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemClick(getMessage(holder.getAdapterPosition()), holder.itemView);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemListener != null) {
                    itemListener.onItemLongClick(getMessage(holder.getAdapterPosition()), holder.itemView);
                }
                return true;
            }
        });
    }

    /**
     * Builds a line of the form "<b>actor</b> action <b>target</b>" from the system type. The
     * actor is the sender. The target is the chat title, an e-mail, or a second user's name.
     */
    private void bindSystemMessage(final Message message, final SystemViewHolder holder) {
        String action = "";
        String subject = "";
        // The sender is always first. A second id is added only when another user without an
        // e-mail was added or removed, so the list holds one or two ids.
        ArrayList<String> ids = new ArrayList<>();
        ids.add(message.getFromId());

        holder.itemView.setVisibility(View.VISIBLE);
        Context appCtx = holder.itemView.getContext();
        // Unknown and ignored system messages hide the row and stop there. Any other value that no
        // case matches leaves action and subject empty.
        switch (message.getSystem()) {
            case Message.SYSTEM_UNKNOWN:
            case Message.SYSTEM_IGNORE: {
                holder.itemView.setVisibility(View.GONE);
                return;
            }
            case Message.SYSTEM_CHAT_CREATED: {
                action = appCtx.getString(R.string.chat_created);
                subject = "\"" + message.getSystemTitle() + "\"";
                break;
            }
            case Message.SYSTEM_TITLE_CHANGED: {
                action = appCtx.getString(R.string.chat_title_changed);
                subject = "\"" + message.getSystemTitle() + "\"";
                break;
            }
            case Message.SYSTEM_USER_ADD: {
                // When the sender is also the affected user, the line reads as a return or a leave
                // with an empty target, and no second id is needed.
                if (message.getFromId().equals(message.getSystemUserId())) {
                    action = appCtx.getString(R.string.chat_user_return);
                } else {
                    action = appCtx.getString(R.string.chat_user_added);
                    if (message.getSystemUserEmail() != null) {
                        subject = message.getSystemUserEmail();
                    } else {
                        ids.add(message.getSystemUserId());
                    }
                }
                break;
            }
            case Message.SYSTEM_USER_DEL: {
                if (message.getFromId().equals(message.getSystemUserId())) {
                    action = appCtx.getString(R.string.chat_user_leave);
                } else {
                    action = appCtx.getString(R.string.chat_user_del);
                    if (message.getSystemUserEmail() != null) {
                        subject = message.getSystemUserEmail();
                    } else {
                        ids.add(message.getSystemUserId());
                    }
                }
                break;
            }
        }

        final String finalSubject = subject;
        final String finalAction = action;
        // The text is built straight away only if every id is already in the cache. Example: with
        // ids [A, B] and only A cached, it waits for a load of both.
        ArrayList<User> foundUsers = new ArrayList<>();
        for (String id : ids) {
            User user = getUser(id);
            if (user != null) foundUsers.add(user);
        }

        boolean isUsersLoaded =  foundUsers.size() == ids.size();
        if (isUsersLoaded) {
            String userName = foundUsers.get(0).getName();
            String target = finalSubject;
            if (foundUsers.size() > 1) {
                target = foundUsers.get(1).getName();
            }
            // With one user the target is the subject, meaning the title or e-mail. With two, it
            // is the second user's name.
            String message_text = "<b>" + userName + "</b>" + " " + action + " " + "<b>"
                    + target + "</b>";
            holder.textView.setText(Html.fromHtml(message_text));
        } else {
            // Cleared so that a recycled holder does not show the previous row's text while the
            // load runs.
            holder.textView.setText("");
            UserSource source = UserSource.create(message.getNetworkId(), appCtx.getApplicationContext());
            source.loadUsersByIds(ids, true, new UserSource.UserListCallback() {
                @Override
                public void onUsersLoaded(List<User> usersArray) {
                    if(usersArray != null && usersArray.size() > 0) {
                        // removeAll followed by addAll replaces cached users that are equal to the
                        // loaded ones, so no duplicates pile up.
                        users.removeAll(usersArray);
                        users.addAll(usersArray);

                        String result = usersArray.get(0).getName();
                        String target = finalSubject;
                        if(usersArray.size() > 1) {
                            target = usersArray.get(1).getName();
                        }

                        String message_text = "<b>"+result+"</b>"+" "+ finalAction +" "+"<b>"+
                                target+"</b>";
                        // The text is written only if the holder is still bound to this message.
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION && message.equals(getMessage(pos))) {
                            holder.textView.setText(Html.fromHtml(message_text));
                        }
                    }
                }
            });
        }
    }

    /**
     * A null or empty list is ignored and the current cache is kept. Otherwise the given list
     * itself becomes the cache, so later additions also appear in the caller's list.
     */
    public void setUsers(ArrayList<User> users) {
        if (users != null && users.size() > 0) {
            this.users = users;
        }
    }

    @Override
    public User getUser(String id) {
        LogUtils.log("ChatListAdapter getUserById "+id);
        if (users != null) {
            for (User user : users) {
                if (user.getUid().equals(id)) return user;
            }
        }
        return null;
    }

    /**
     * Appends without checking for duplicates. A null user is skipped.
     */
    @Override
    public void onUserLoaded(User user) {
        if (users != null) {
            if (user != null) users.add(user);
        }
    }

    /**
     * Only position 0 while hasMore is true counts as the loader row. Any other row with a null
     * system value is a normal message.
     */
    @Override
    public int getItemViewType(int position) {
        // 4: loading progress, 2: system, 1: outgoing, 0: incoming
        if (position == 0 && hasMore) {
            return 4;
        } else {
            Message message = getMessage(position);
            return message.getSystem() == null ? message.isOutbox() ? 1 : 0
                    : 2;
        }
    }

    /**
     * Rows with the same start-of-day value share one sticky date header. NO_ID keeps a header off
     * the loader row.
     */
    @Override
    public long getHeaderId(int position) {
        return position == 0 && hasMore ? RecyclerView.NO_ID : DateUtils.startOfDay(getMessage(position).getCreateTime());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Clamps the position into range. Example: with 5 items, position 7 reads index 4 and position
     * -1 reads index 0.
     */
    public Message getMessage(int position) {
        int index = position;
        if (index >= messages.size()) {
            index = messages.size() - 1;
        }
        index = index < 0 ? 0 : index;
        return messages.get(index);
    }

    /**
     * Returns the sorted index where SortedList put the message.
     */
    public int addMessage(Message message) {
        return messages.add(message);
    }

    /**
     * If the new message sorts elsewhere, SortedList moves the row as well as updating it.
     */
    public void updateMessageAt(int index, Message message){
        messages.updateItemAt(index, message);
    }

    /**
     * Linear search by id. A message with a null id never matches, so it is always added as a new
     * row.
     */
    public void upsertMessage(Message message) {
        int index = -1;
        for (int i = 0; i < messages.size(); i++) {
            if (message.getId() != null && message.getId().equals(messages.get(i).getId())) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            updateMessageAt(index, message);
        } else {
            addMessage(message);
        }
    }

    /**
     * Batching joins the SortedList callbacks into fewer adapter notifications. begin and end must
     * stay paired.
     */
    public void upsertMessages(ArrayList<Message> messages) {
        this.messages.beginBatchedUpdates();
        for (Message msg : messages) {
            upsertMessage(msg);
        }
        this.messages.endBatchedUpdates();
    }

    /**
     * Goes backwards, so removing an item does not shift indices still to be visited. contains
     * uses Message equality.
     */
    public void removeMessages(List<Message> messages) {
        this.messages.beginBatchedUpdates();
        for (int i = this.messages.size() - 1; i >= 0; i--) {
            if (messages.contains(this.messages.get(i))) {
                this.messages.removeItemAt(i);
            }
        }
        this.messages.endBatchedUpdates();
    }

    /**
     * Ascending creation time, oldest first. Equal times fall back to areItemsTheSame inside
     * SortedList.
     */
    public int compareMessages(Message o1, Message o2) {
        return Long.valueOf(o1.getCreateTime()).compareTo(o2.getCreateTime());
    }

    /**
     * Counts real messages only, leaving out the placeholder while hasMore is true.
     */
    public int getMessageCount() {
        return hasMore ? messages.size() - 1 : messages.size();
    }

    /**
     * Acts only on a real change, so the placeholder is never added twice or removed when it is
     * absent. Removal assumes the placeholder is at index 0.
     */
    public void setHasMore(boolean hasMore) {
        LogUtils.log("ChatListAdapter setHasMore "+hasMore);
        if (this.hasMore != hasMore) {
            this.hasMore = hasMore;
            if (hasMore) {
                messages.add(new Message());
            } else {
                messages.removeItemAt(0);
            }
        }
    }

    /**
     * Calls for a rebind coming from AttachInjector. Any call made during a bind is dropped,
     * because RecyclerView does not allow change notifications while it lays out or binds.
     */
    @Override
    public void onItemBind(int position) {
        LogUtils.log("ChatListAdapter onUpdateItem "+position);
        try {
            if (!isBinding) {
                notifyItemChanged(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the state on the stored instances, then hands each one back so its row is rebound
     * with the new state icon.
     */
    public void markPendingFailed() {
        messages.beginBatchedUpdates();
        Message message;
        for (int i = 0; i < messages.size(); i++) {
            message = messages.get(i);
            // pending (2) becomes failed (3)
            if (message.getState() == 2) {
                message.setState(3);
            }
            // Every row is updated, not just the changed ones. Batching gathers the resulting
            // notifications into one pass.
            messages.updateItemAt(i, message);
        }
        messages.endBatchedUpdates();
    }

    /**
     * Only the first message with a matching id is marked. The same instance is passed back, so
     * its row is rebound.
     */
    public void markFailed(String id) {
        Message message;
        for (int i = 0; i < messages.size(); i++) {
            message = messages.get(i);
            if (message.getId() != null && message.getId().equals(id)) {
                message.setState(3);
                messages.updateItemAt(i, message);
                break;
            }
        }
    }

    /**
     * Swaps a message's id for a new one and sets its state. Only the first match changes, and
     * creation time is left alone, so the sort position stays the same.
     */
    public void updateMessageId(String messageId, String newMessageId, int state) {
        Message message;
        for (int i = 0; i < messages.size(); i++) {
            message = messages.get(i);
            if (message.getId() != null && message.getId().equals(messageId)) {
                message.setId(newMessageId);
                message.setState(state);
                messages.updateItemAt(i, message);
                break;
            }
        }
    }

    /**
     * Adds the message if absent and removes it if present. The selection is then sorted by
     * creation time, so the listener gets messages in time order.
     */
    public void toggleSelection(Message message) {
        if (selectedMessages.contains(message)) {
            selectedMessages.remove(message);
        } else {
            selectedMessages.add(message);
        }

        // Casting the time difference to int gives the comparator's sign. Example: times of 100
        // and 40 give 60, so the later message sorts after the earlier one.
        Collections.sort(selectedMessages, new Comparator<Message>() {
            @Override
            public int compare(Message lhs, Message rhs) {
                return (int) (lhs.getCreateTime() - rhs.getCreateTime());
            }
        });

        // Hands the stored instance back so its row is rebound and the bubble colour changes to or
        // from the selected colour.
        Message storedItem;
        for (int i = 0; i < messages.size(); i++) {
            storedItem = messages.get(i);
            if (storedItem.equals(message)) {
                messages.updateItemAt(i, storedItem);
                break;
            }
        }

        if (selectionListener != null) selectionListener.onMessagesChanged(selectedMessages);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Message> getSelectedMessages() {
        return selectedMessages;
    }

    /**
     * Every row is rebound so that any previously selected bubble goes back to its normal colour.
     */
    public void clearSelection() {
        selectedMessages.clear();
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onMessagesChanged(selectedMessages);
    }

    /**
     * Holds the progress row shown at position 0 while hasMore is true.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Called with the live selection list after each toggle or clear.
     */
    public interface SelectionListener {
        void onMessagesChanged(List<Message> selectedMessages);
    }

    /**
     * Receives clicks on a message row. The message passed is looked up by the holder's position
     * at the moment of the click.
     */
    public interface ItemListener {
        void onItemClick(Message message, View view);

        void onItemLongClick(Message message, View view);
    }

    /**
     * Holds the one text view used for system lines.
     */
    class SystemViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public SystemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tvText);
        }
    }
    /**
     * Used both for sticky headers and for view type 3. Both layouts show the date in tvText.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateText;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.tvText);
        }
    }

    /**
     * Caches the child views that bindMessage reads and rearranges on each bind, so each lookup
     * happens once per holder.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView messageView;
        private final TextView dateView;
        private final LinearLayout attachLayout;
        private final LinearLayout timeStateLayout;
        private final ImageView stateIcon;
        private final RelativeLayout bubbleLayout;

        MessageViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.tvName_chat);
            messageView = (TextView) itemView.findViewById(R.id.tv_message_chat);
            dateView = (TextView) itemView.findViewById(R.id.tv_date_chat);
            attachLayout = (LinearLayout) itemView.findViewById(R.id.llAttach);
            timeStateLayout = (LinearLayout) itemView.findViewById(R.id.ll_time_state);
            stateIcon = (ImageView) itemView.findViewById(R.id.iv_msg_state);
            bubbleLayout = (RelativeLayout) itemView.findViewById(R.id.rlBubble);
        }
    }
}
