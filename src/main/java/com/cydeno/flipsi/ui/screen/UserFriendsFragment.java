/*
 * Shows the friends of one user, passed in through the arguments, and limits the filter to that
 * user's network. For each account the base class passes to loadAccountFriends, networks 3 and 8
 * send a FriendsRequest and show the returned users, while network 0 loads online users through
 * UserSource. pendingRequests is raised for each request started and lowered as the callbacks
 * complete. When it reaches zero, the refresh spinner stops and the empty view shows if the
 * adapter holds no items. onResume sets initialLoad, so the next friends result triggers one extra
 * loadFriends(false).
 */
package com.cydeno.flipsi.ui.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.UserSource;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.utils.ErrorFormatter;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.List;

public class UserFriendsFragment extends FriendsFragment {

    private User user;

    /**
     * Puts the user into a one-entry argument bundle under "user", the key onCreate reads.
     */
    public static UserFriendsFragment newInstance(User user) {
        UserFriendsFragment f = new UserFriendsFragment();

        Bundle args = new Bundle(1);
        args.putParcelable("user", user);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getArguments().getParcelable("user");

        // super.onCreate has already run, so any list it set is replaced by one holding only the
        // shown user's network id.
        filteredNetworkIds = new ArrayList<>();
        filteredNetworkIds.add(user.getNetworkId());
    }

    /**
     * Does nothing, so this screen shows only what the network requests return.
     */
    @Override
    protected void loadFromCache(ArrayList<Integer> networkIds) {

    }

    @Override
    protected void loadAccountFriends(final Account account) {
        // Without an activity no request starts and pendingRequests stays unchanged.
        if (getActivity() == null)
            return;

        // Only network ids 3, 8 and 0 start a request. Any other id starts nothing and is not
        // counted.
        final int networkId = account.getNetworkId();
        if (networkId != 0 && networkId != 3 && networkId != 8)
            return;

        // Raised before the request so that the callback's decrement balances it. The spinner
        // starts here and stops only when the count falls back to zero.
        pendingRequests++;
        refreshLayout.setRefreshing(true);

        FlipsiWebSManager service = FlipsiWebSManager.getInstance(getActivity());

        switch (networkId) {
            case 3:
            case 8: {
                LogUtils.log("UserFriendsFragment getFriends " + networkId);

                service.execute(new FriendsRequest(user.getUid(), account),
                        new RequestCallback() {
                            @Override
                            public void onRequestSuccess(Object resultObj) {
                                handleFriends((FriendsResult) resultObj);
                            }

                            @Override
                            public void onRequestFailure(ServiceException exception) {
                                LogUtils.log("UserFriendsFragment getFriends onRequestFailure");
                                if (getActivity() != null) {
                                    pendingRequests--;
                                    // Clamping to zero keeps a surplus decrement from leaving the
                                    // counter negative.
                                    if (pendingRequests <= 0) {
                                        refreshLayout.setRefreshing(false);
                                        pendingRequests = 0;
                                    }

                                    // The error code is built from the network id, the constant 5
                                    // and the exception message, then appended to the connection
                                    // error text in the toast.
                                    String errCode = ErrorFormatter.errorCodeFromMessage(networkId, 5, exception.getLocalizedMessage());
                                    Toast.makeText(getActivity(), getString(R.string.connection_error) + errCode, Toast.LENGTH_LONG).show();
                                }
                            }

                            public void handleFriends(FriendsResult result) {
                                LogUtils.log("UserFriendsFragment getFriends onRequestSuccess");
                                // Whether or not a list came back, the first result after onResume
                                // clears initialLoad and calls loadFriends(false) once with the
                                // spinner turned back on. Later results do not reload.
                                if (result == null || result.getFriendsList() == null) {
                                    if (initialLoad) {
                                        initialLoad = false;
                                        refreshLayout.setRefreshing(true);
                                        loadFriends(false);
                                    }
                                } else {
                                    ArrayList hashList = new ArrayList<>(result.getFriendsList());
                                    showUsers(hashList);
                                    if (initialLoad) {
                                        initialLoad = false;
                                        refreshLayout.setRefreshing(true);
                                        loadFriends(false);
                                    }
                                }

                                // Emptiness is judged from the adapter after showUsers, so the
                                // empty view reflects every result shown so far.
                                pendingRequests--;
                                if (pendingRequests <= 0) {
                                    refreshLayout.setRefreshing(false);
                                    pendingRequests = 0;
                                    emptyLayout.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                                }
                            }
                        });
            }
            break;
            case 0: {
                // For network 0 the loaded users are not shown. The callback lowers the request
                // counter and hides the spinner once no request is pending.
                UserSource.create(networkId, getActivity().getApplicationContext()).loadOnlineUsers(new UserSource.UserListCallback() {
                    @Override
                    public void onUsersLoaded(List<User> users) {
                        pendingRequests--;
                        if (pendingRequests <= 0) {
                            refreshLayout.setRefreshing(false);
                            pendingRequests = 0;
                            emptyLayout.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                        }
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onResume() {
        // Set before super.onResume(), so the next friends result triggers one reload.
        initialLoad = true;
        super.onResume();
    }
}
