/*
 * Builds the event list for one network from two independent server requests: friends' birthdays
 * that fall in a day window around today, and pending friend requests. loadEvents starts both at
 * once, and each calls EventsCallback.onEventsLoaded on its own, so a caller receives two
 * deliveries in no fixed order, either of which may be null on failure. Birthday friends are read
 * under the cache key "friends_" plus the network id, which ContactsJsManager also writes.
 */
package com.cydeno.flipsi.network.jsmanager;

import android.content.Context;
import android.os.Handler;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.EventSource;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.FriendRequestsRequest;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsRequestsResult;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Event;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EventsJsManager extends EventSource {
    private int networkId;
    public EventsJsManager(int networkId,Context context) {
        super(context);
        this.networkId = networkId;
    }

    /**
     * Nothing is combined here; the callback has to merge the two batches itself.
     */
    @Override public void loadEvents(final int daysBack, final int daysAhead, final EventsCallback callback) {
        loadBirthdays(daysBack,daysAhead,callback);
        loadFriendRequests(callback);
    }

    private void loadFriendRequests(final EventsCallback callback){

        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
        manager.execute(new FriendRequestsRequest(networkId,20L,0L,context),new RequestCallback(){

            @Override
            public void onRequestSuccess(Object object) {
                handleFriendRequests((FriendsRequestsResult) object);
            }

            @Override
            public void onRequestFailure(ServiceException exception) {
                LogUtils.log("EventsJSManager getFriendsRequests onRequestFailure");
                callback.onEventsLoaded(null);
            }

            public void handleFriendRequests(FriendsRequestsResult result){
                LogUtils.log("EventsJSManager getFriendsRequests onRequestSuccess");
                // A null result is passed on as a null list, the same as a failure.
                ArrayList<Event> events = null;

                if (result != null) {
                    events = result.getEventList();
                }

                callback.onEventsLoaded(events);
            }

        });

    }

    private void loadBirthdays(final int daysBack, final int daysAhead, final EventsCallback callback){
        FriendsRequest request = new FriendsRequest(networkId,context);
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);

        // -1L is passed as the cache argument, as ContactsJsManager does when writing the same
        // key.
        manager.execute(request, "friends_" + networkId, -1L, new RequestCallback() {
            @Override public void onRequestSuccess(Object result) {
                handleFriends((FriendsResult) result);
            }

            @Override public void onRequestFailure(ServiceException exception) {
                LogUtils.log("EventsJSManager getBirthDays onRequestFailure");

                callback.onEventsLoaded(null);
            }

            public void handleFriends(final FriendsResult result) {

                if (result != null && result.getFriendsList() != null) {

                    // The Handler binds to the thread running this callback, so events computed on
                    // the worker thread are delivered back on that thread.
                    final Handler handler = new Handler();
                    Thread th = new Thread(new Runnable() {
                        @Override public void run() {
                            final ArrayList<Event> events = new ArrayList<Event>();

                            // The window runs from today minus daysBack to today plus daysAhead,
                            // and both ends keep the current time of day.
                            Calendar start = Calendar.getInstance();
                            start.add(Calendar.DAY_OF_MONTH, -daysBack);
                            Calendar end = Calendar.getInstance();
                            end.add(Calendar.DAY_OF_MONTH, daysAhead);

                            Calendar now = Calendar.getInstance();
                            int year = now.get(Calendar.YEAR);

                            for (User user : result.getFriendsList()) {
                                Date date = user.getBirthDay();

                                if (date != null) {
                                    // now is reused as scratch space: each birthday keeps its
                                    // month and day but takes the current year, and the
                                    // GregorianCalendar below drops the time of day.
                                    now.setTime(date);
                                    now.set(Calendar.YEAR, year); // move to the current year

                                    GregorianCalendar calendar = new GregorianCalendar(now.get(Calendar.YEAR),
                                            now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

                                    // A date already behind the window start moves to next year:
                                    // e.g. with 3 days left in the year, daysBack 0 and daysAhead
                                    // 7, a birthday 2 days into January first lands in this year's
                                    // January, falls before start, moves to next January and is
                                    // kept.
                                    if(calendar.before(start)){
                                        calendar.add(Calendar.YEAR,1);
                                    }

                                    // Both bounds are strict, and the candidate sits at midnight
                                    // while start carries the current time, so a birthday on the
                                    // start day itself is moved a year ahead by the check above
                                    // and falls outside the window.
                                    if (calendar.after(start) && calendar.before(end)) {
                                        Event event = new Event();
                                        event.setEventType(1);
                                        event.setNetworkId(networkId);
                                        event.setTitle(context.getString(R.string.birthdate));
                                        event.setUser(user);

                                        // Event dates are stored in seconds, not milliseconds.
                                        event.setDate(calendar.getTimeInMillis() / 1000L);
                                        events.add(event);
                                    }
                                }
                            }

                            handler.post(new Runnable() {
                                @Override public void run() {
                                    callback.onEventsLoaded(events);
                                    LogUtils.log("EventsJSManager getBirthDays onRequestSuccess3 " + events.size());
                                }
                            });


                        }
                    });
                    th.start();

                } else {

                    // A missing friends list reports an empty list, whereas a failure reports
                    // null.
                    callback.onEventsLoaded(new ArrayList<Event>());
                }

            }
        });
    }
}
