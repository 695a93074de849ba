/*
 * Shows a list of user events (birthdays and friend requests) in a RecyclerView. It keeps a master
 * list of every added event apart from a SortedList that holds what is displayed. addEvents and
 * setFilterTypes both feed rebuild, which copies the master list into the SortedList inside one
 * batched update, and the SortedListAdapterCallback turns those changes into adapter
 * notifications. Rows are bound from the SortedList by position: friend-request rows get accept
 * and decline buttons whose clicks go to the OnActionListener, while a tap on the row goes to the
 * OnItemClickListener.
 */
package com.cydeno.flipsi.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.objects.Event;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.DateUtils;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Every added event, deduplicated by event type plus user uid; it is kept whatever the filter
     * so that rebuild can restore rows a filter hid.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * The displayed subset, in the order set by compareEvents; every position the adapter binds or
     * reports refers to this list.
     */
    private final SortedList<Event> sortedEvents;
    private final TypedArray smallIcons, colorIcons;
    private final Context context;
    /**
     * Event types to show; an empty list means no filtering, and rebuild then shows every type.
     */
    private ArrayList<Integer> filterTypes = new ArrayList<>();

    private OnItemClickListener listener;
    private OnActionListener actionListener;

    public enum EventAction {
        ACCEPT,
        DECLINE
    }

    public interface OnItemClickListener {
        void onItemClick(Event event, View view);
    }

    public interface OnActionListener {
        void onAction(Event event, EventAction action, View view);
    }

    public EventListAdapter(Context context) {
        this.context = context;

        Resources res = context.getResources();
        smallIcons = res.obtainTypedArray(R.array.networkIconSmall);
        colorIcons = res.obtainTypedArray(R.array.networkIconColor);

        // The callback is given this adapter, so each insert, remove, move or change in
        // sortedEvents is reported to the RecyclerView; between beginBatchedUpdates and
        // endBatchedUpdates these reports are combined.
        sortedEvents = new SortedList<Event>(Event.class, new SortedListAdapterCallback<Event>(this) {
            @Override
            public int compare(Event o1, Event o2) {
                return compareEvents(o1, o2);
            }

            @Override
            public boolean areItemsTheSame(Event item1, Event item2) {
                return itemMatches(item1, item2);
            }

            @Override
            public boolean areContentsTheSame(Event oldItem, Event newItem) {
                return contentsMatch(oldItem, newItem);
            }

            // birthdays (type 1) first, ordered by date
            public int compareEvents(Event e1, Event e2) {
                // Two birthdays with dates 100 and 200 give -1, so the earlier date is shown
                // higher; when the types differ, only whether e1 is a birthday decides the sign.
                int result;
                if (e1.getEventType() != e2.getEventType()) {
                    result = e1.getEventType() == 1 ? -1 : 1;
                } else if (e1.getEventType() == 1) {
                    result = Long.valueOf(e1.getDate()).compareTo(e2.getDate());
                } else {
                    result = -1;
                }
                return result;
            }

            // SortedList uses this to decide whether an updated item needs a change notification:
            // a new title or a different user uid counts as changed content.
            public boolean contentsMatch(Event e1, Event e2) {
                return e1.getTitle().equals(e2.getTitle()) &&
                        e1.getUser().getUid().equals(e2.getUser().getUid());
            }

            // An event's identity is its type plus its user's uid, the same key addEvents and the
            // remove helpers use, so one user can have a birthday and a friend request shown at
            // once.
            public boolean itemMatches(Event item1, Event item2) {
                return item1.getEventType() == item2.getEventType() &&
                        item1.getUser().getUid().equals(item2.getUser().getUid());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.event_list_item, parent, false);

        final EventViewHolder holder = new EventViewHolder(v);
        holder.itemView.setClickable(true);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured at creation, because the holder
                // is reused for other rows; NO_POSITION appears while the row is being removed or
                // the data awaits layout, and such clicks are dropped.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(sortedEvents.get(position), view);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        EventViewHolder holder = (EventViewHolder) viewHolder;
        final Event event = sortedEvents.get(i);

        holder.nameView.setText(event.getUser().getName());
        // A zero date means no date is known, and only birthdays show one. The stored value is in
        // seconds, so it is turned into milliseconds for Date: 86400 becomes 86400000, one day
        // after the epoch.
        if (event.getDate() != 0 && event.getEventType() == 1) {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(DateUtils.getInstance().formatDateWithPattern(
                    new Date(event.getDate() * 1000L), "dd MMM", context));
        } else {
            holder.dateView.setVisibility(View.GONE);
        }

        User.bindAvatar(
                event.getUser(),
                holder.photoBox, holder.photoView, holder.iconView,
                null,
                smallIcons,
                colorIcons
        );

        bindEventType(event.getEventType(), holder.typeView);
        bindActions(event, holder);
    }

    /**
     * Maps the event type to a label and a leading icon; the switch has entries only for types 1
     * and 3.
     */
    private void bindEventType(int eventType, TextView typeView) {
        int title = 0;
        int icon = 0;
        switch (eventType) {
            case 1:
                title = R.string.birthdate;
                icon = R.drawable.event_birthday_icon;
                break;
            case 3:
                title = R.string.friend_request;
                icon = R.drawable.event_request_icon;
                break;
        }
        typeView.setText(title);
        typeView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(icon), null, null, null);
    }

    /**
     * Both branches set the actions views because holders are recycled: a friend-request row shows
     * the tinted accept and decline buttons, and any other type clears their icons and hides the
     * block.
     */
    private void bindActions(final Event event, final EventViewHolder holder) {
        if (event.getEventType() == 3) {
            holder.actionsBlock.setVisibility(View.VISIBLE);
            Drawable accept = context.getResources().getDrawable(R.drawable.ic_accept);
            accept.setColorFilter(context.getResources().getColor(R.color.myAccentColor), PorterDuff.Mode.MULTIPLY);
            holder.acceptView.setCompoundDrawablesWithIntrinsicBounds(accept, null, null, null);
            // The listener captures the event being bound now, and binding another friend request
            // to this holder replaces it, so a visible button reports the event this row is
            // showing.
            holder.acceptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onAction(event, EventAction.ACCEPT, holder.itemView);
                    }
                }
            });

            Drawable decline = context.getResources().getDrawable(R.drawable.ic_decline);
            decline.setColorFilter(context.getResources().getColor(R.color.greyTextColor), PorterDuff.Mode.MULTIPLY);
            holder.declineView.setCompoundDrawablesWithIntrinsicBounds(decline, null, null, null);
            holder.declineView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onAction(event, EventAction.DECLINE, holder.itemView);
                    }
                }
            });
        } else {
            holder.acceptView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.declineView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.actionsBlock.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return sortedEvents.size();
    }

    /**
     * Removes from the end so no later index shifts during the loop. Only sortedEvents is emptied;
     * events keeps its entries, so the next addEvents or setFilterTypes call brings them back.
     */
    public void clear() {
        sortedEvents.beginBatchedUpdates();
        while (sortedEvents.size() > 0) {
            sortedEvents.removeItemAt(sortedEvents.size() - 1);
        }
        sortedEvents.endBatchedUpdates();
    }

    /**
     * An incoming event is kept only if no stored event has the same type and user uid, so a
     * repeat is dropped rather than replacing the stored one; this also drops repeats within
     * newEvents itself. The passed list is emptied afterwards, so a caller that reuses it will
     * find it empty.
     */
    public void addEvents(ArrayList<Event> newEvents) {
        boolean b;
        for (Event event : newEvents) {
            b = false;
            for (Event old : events) {
                if (event.getEventType() == old.getEventType() &&
                        event.getUser().getUid().equals(old.getUser().getUid())) {
                    b = true;
                    break;
                }
            }
            if (!b)
                events.add(event);
        }
        newEvents.clear();
        rebuild();
    }

    /**
     * Removes the first match by type and user uid from both lists; the log line records whether
     * each list held one.
     */
    public void removeEvent(Event event) {
        LogUtils.log("EventListAdapterNew removeItem " +
                removeFromList(event, events) + " " +
                removeFromSortedList(event, sortedEvents));
    }

    private boolean removeFromList(Event event, List<Event> list) {
        for (Event e : list) {
            if (e.getEventType() == event.getEventType() &&
                    e.getUser().getUid().equals(event.getUser().getUid())) {
                // Returning right after the removal means the for-each iterator is never advanced
                // over the changed list.
                list.remove(e);
                return true;
            }
        }
        return false;
    }

    private boolean removeFromSortedList(Event event, SortedList<Event> list) {
        Event e;
        for (int i = 0; i < list.size(); ++i) {
            e = list.get(i);
            if (e.getEventType() == event.getEventType() &&
                    e.getUser().getUid().equals(event.getUser().getUid())) {
                list.removeItemAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Brings sortedEvents in line with events and filterTypes in one batch. Shown rows that match
     * an event are replaced through updateItemAt, which lets SortedList reposition them and
     * compare contents; events not yet shown are added.
     */
    private void rebuild() {
        sortedEvents.beginBatchedUpdates();
        int index;

        if (filterTypes.size() > 0) {
            // Rows whose type is no longer allowed are dropped first, walking backwards so that
            // removing index i leaves the indices still to visit unchanged.
            for (int i = sortedEvents.size() - 1; i >= 0; --i) {
                if (!filterTypes.contains(sortedEvents.get(i).getEventType())) {
                    sortedEvents.removeItemAt(i);
                }
            }

            for (Event event : events) {
                if (filterTypes.contains(event.getEventType())) {
                    index = -1;
                    for (int i = 0; i < sortedEvents.size(); ++i) {
                        // Here a shown row matches when its type and its User object are equal,
                        // while the unfiltered branch compares user uids.
                        if (event.getEventType() == sortedEvents.get(i).getEventType() &&
                                event.getUser().equals(sortedEvents.get(i).getUser())) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1) {
                        sortedEvents.updateItemAt(index, event);
                    } else {
                        sortedEvents.add(event);
                    }
                }
            }
        } else {
            // With no filter nothing is removed, so every stored event ends up shown, including
            // ones a previous filter hid.
            for (Event event : events) {
                index = -1;
                for (int i = 0; i < sortedEvents.size(); ++i) {
                    if (event.getEventType() == sortedEvents.get(i).getEventType() &&
                            event.getUser().getUid().equals(sortedEvents.get(i).getUser().getUid())) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    sortedEvents.updateItemAt(index, event);
                } else {
                    sortedEvents.add(event);
                }
            }
        }

        sortedEvents.endBatchedUpdates();
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it are read at the
     * next rebuild; passing an empty list shows all types.
     */
    public void setFilterTypes(ArrayList<Integer> types) {
        filterTypes = types;
        rebuild();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Looks up each child view once per inflated row, so binding does not search the layout again.
     */
    class EventViewHolder extends RecyclerView.ViewHolder {
        public final ViewGroup photoBox;
        public final ImageView photoView, iconView;
        public final TextView nameView, typeView, dateView;
        public final TextView acceptView, declineView;
        public final View actionsBlock;

        public EventViewHolder(View v) {
            super(v);
            photoBox = (ViewGroup) v.findViewById(R.id.photoBox);
            photoView = (ImageView) v.findViewById(R.id.ivPhoto);
            iconView = (ImageView) v.findViewById(R.id.ivIcon);
            nameView = (TextView) v.findViewById(R.id.tvName);
            typeView = (TextView) v.findViewById(R.id.tvType);
            dateView = (TextView) v.findViewById(R.id.tvDate);
            acceptView = (TextView) v.findViewById(R.id.tvAccept);
            declineView = (TextView) v.findViewById(R.id.tvDecline);
            actionsBlock = v.findViewById(R.id.actions_block);
        }
    }
}
