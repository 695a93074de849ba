/*
 * Lists the albums of one user, passed in through the fragment arguments, and fetches every page
 * from the network rather than from a cache. newInstance stores the user under "user" and onCreate
 * reads it back, so the fragment must be built through newInstance before any page loads.
 * loadAccountPage keeps the account for later calls to loadNextPage and sends an AlbumsRequest.
 * The albums it returns are appended to the ones setupList() already holds and handed to
 * onCacheResult.
 */
package com.cydeno.flipsi.ui.screen;

import android.os.Bundle;

import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.AlbumsRequest;
import com.cydeno.flipsi.network.results.AlbumResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;

public class UserAlbumsFragment extends AlbumsFragment {

    private User user;
    private Account account;

    /**
     * Puts the user into a one-entry argument bundle under "user", the key onCreate reads.
     */
    public static UserAlbumsFragment newInstance(User user) {
        UserAlbumsFragment f = new UserAlbumsFragment();

        Bundle args = new Bundle(1);
        args.putParcelable("user", user);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless setArguments ran, so this line needs a fragment built by
        // newInstance.
        user = getArguments().getParcelable("user");
    }

    @Override
    protected void loadCachedPage(long tag, ArrayList<Integer> networkIds) {
        // No cache is read for this screen. The only effect is to decrement the inherited
        // reqCount.
        reqCount--;
    }

    @Override
    protected void loadNextPage() {
        // The count of loaded items serves as the request id. The account is the one kept by the
        // last loadAccountPage call, and it is still null if that method has not run.
        loadAccountPage(getLoadedItemCount(), account);
    }

    @Override
    protected void loadAccountPage(final long requestId, final Account account) {
        // Kept so that loadNextPage can request the next page for the same account.
        this.account = account;

        FlipsiWebSManager.getInstance(getActivity().getApplicationContext())
                .execute(new AlbumsRequest(user.getUid(), 16L, requestId, account),
                        new RequestCallback() {
                            @Override
                            public void onRequestSuccess(Object resultObj) {
                                handleAlbums((AlbumResult) resultObj);
                            }

                            @Override
                            public void onRequestFailure(ServiceException exception) {
                                onNetworkFailure(account.getNetworkId(), exception);
                            }

                            public void handleAlbums(AlbumResult result) {
                                // onNetworkResult runs for every successful reply, empty ones
                                // included, before the result is passed on.
                                onNetworkResult(requestId);
                                if (result == null || result.getAlbumList() == null) {
                                    // A missing result or album list is reported as a null list
                                    // with hasMore false.
                                    onCacheResult(null, requestId, false);
                                } else {
                                    ArrayList array = new ArrayList<>(setupList().getAlbums());
                                    // The items already in the list come first, followed by the
                                    // new albums. The merged list goes to onCacheResult together with
                                    // the result's hasMore flag.
                                    array.addAll(result.getAlbumList());
                                    onCacheResult(array, requestId, result.isHasMore());
                                }
                            }
                        });
    }

    @Override
    public void onResume() {
        // Set before super.onResume(), so it is already true while the base class resumes.
        isNeedRefresh = true;
        super.onResume();
    }
}
