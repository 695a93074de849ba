/*
 * Shows an album's photos in a three-column grid, starting from the photos inside the Parcelable
 * Album argument. onResume calls refreshAlbum, which fetches the album by id and puts its photos
 * into the adapter. While loaded is false, a successful fetch also starts loadPhotos. loadPhotos
 * shows a spinner and, for network 3 only, requests the photos from the server; when that request
 * ends it sets loaded and calls refreshAlbum again. Tapping a photo opens it through
 * Photo.openPhoto.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.AlbumPhotosRequest;
import com.cydeno.flipsi.objects.Album;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.ui.adapters.PhotoAdapter;
import com.cydeno.flipsi.utils.ErrorFormatter;
import com.cydeno.flipsi.utils.LogUtils;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;

public class AlbumFragment extends BaseFragment implements PhotoAdapter.PhotoClickListener {

    private RecyclerView recyclerView;
    private TextView emptyView;

    private Album album;

    private PhotoAdapter photoAdapter;

    private ProgressDialog progressDialog;
    /**
     * Set true once the network-3 photo request ends, whether it succeeded or failed, so
     * refreshAlbum stops starting loadPhotos.
     */
    private boolean loaded;

    /**
     * networkId and albumId are copied from the argument album in onCreateView.
     */
    private int networkId;
    private String albumId;

    public static AlbumFragment newInstance(Album pAl) {
        AlbumFragment f = new AlbumFragment();
        Bundle b = new Bundle(1);
        b.putParcelable("album", pAl);
        f.setArguments(b);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.list);
        emptyView = (TextView) root.findViewById(R.id.tvEmptyText);

        // Arguments are read without a null check, so the fragment is expected to come from
        // newInstance.
        album = getArguments().getParcelable("album");
        if (album != null) {
            networkId = album.getNetworkId();
            albumId = album.getAid();
            setToolbarTitle(album.getTitle());
        }
        updateDrawer();
        return root;
    }

    /**
     * Sets up the grid and seeds the adapter with a copy of the argument's photo list, or an empty
     * list when that list is null.
     */
    private void updateDrawer()
    {
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        ArrayList<Photo> photos = new ArrayList<>();
        if (album.getPhotoList() != null) {
            photos.addAll(album.getPhotoList());
        }
        photoAdapter = new PhotoAdapter(photos, getActivity());
        photoAdapter.setListener(this);
        recyclerView.setAdapter(photoAdapter);
    }

    private void loadPhotos()
    {
        emptyView.setVisibility(View.GONE);
        LogUtils.log("AlbumFragment loadFotos");
        // The spinner can be dismissed with Back, and refreshAlbum dismisses it when its fetch
        // succeeds.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.getting_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        Context appContext = getActivity().getApplicationContext();
        // photos are requested from the server only for network 3
        if (networkId == 3)
        {
            // The request is issued under the key "photos_" plus the album id.
            FlipsiWebSManager.getInstance(appContext).execute(new AlbumPhotosRequest(albumId, networkId, 0L, 0L, appContext), "photos_" + albumId, -1L, new RequestCallback() {
                @Override
                public void onRequestSuccess(Object pResponse) {
                    handleAlbum((Album) pResponse);
                }

                @Override
                public void onRequestFailure(ServiceException pException) {
                    if (getActivity() == null) {
                        return;
                    }

                    // An error code derived from the failure message is appended to the
                    // connection-error toast.
                    String code = ErrorFormatter.errorCodeFromMessage(networkId, 6, pException.getLocalizedMessage());
                    Toast.makeText(getActivity(), getString(R.string.connection_error) + code, Toast.LENGTH_LONG).show();
                    // On failure the current album is kept, but loaded is still set and a refresh
                    // still runs.
                    handleAlbum(null);
                }

                public void handleAlbum(Album pAlbum) {

                    if (pAlbum != null) {
                        album = pAlbum;
                    }
                    loaded = true;
                    refreshAlbum();
                }
            });
        }
    }

    private void refreshAlbum()
    {
        if(getActivity() == null)
        {
            return;
        }
        // Fetches by the id of the current album field, which a successful photo request may have
        // replaced.
        FlipsiWebSManager.getInstance(getActivity().getApplicationContext()).getAlbumById(album.getAid(), new RequestCallback() {
            @Override
            public void onRequestSuccess(Object pResponse) {
                handleAlbum((Album) pResponse);
            }

            // On failure nothing changes and loadPhotos is not started.
            @Override
            public void onRequestFailure(ServiceException pException) {

            }

            public void handleAlbum(Album pAlbum) {
                if (progressDialog!=null){
                    progressDialog.dismiss();
                }
                if (pAlbum != null) {
                    album = pAlbum;

                    // The adapter gets its own copy of the photo list.
                    ArrayList<Photo> photos = new ArrayList(pAlbum.getPhotoList());
                    photoAdapter.setPhotos(photos);
                    emptyView.setVisibility(pAlbum.getPhotoList().size() > 0 ? View.GONE : View.VISIBLE);
                }
                // Only the first successful refresh starts loadPhotos; after loaded is set,
                // refreshes just update the grid.
                if(!loaded) {
                    loadPhotos();
                }
            }
        });
    }

    @Override
    protected int getTitleResId() {
        // Returns 0; the title comes from setToolbarTitle with the album title in onCreateView.
        return 0;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume fetches the album again, which also kicks off loadPhotos until loaded is
        // set.
        refreshAlbum();
    }

    @Override
    public void onPhotoClick(ArrayList<Photo> pPhotos, int pCurrent, View pView) {
        // Opens the tapped photo at pCurrent within pPhotos, passing the row's image view.
        Photo.openPhoto(pCurrent, pView.findViewById(R.id.ivPhoto), pPhotos, getActivity());
    }
}
