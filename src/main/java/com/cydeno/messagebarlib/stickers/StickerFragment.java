/*
 * Shows one sticker pack as an auto-fitting grid of square image cells. newInstance stores the
 * pack id. Once the activity exists, the fragment asks its parent StickerHost for that pack's
 * stickers and fills the adapter when the callback answers. Taps go back to the same host, and
 * dropping the adapter with the view makes late answers harmless.
 */
package com.cydeno.messagebarlib.stickers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydeno.messagebarlib.keyboard.DimensionUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of one pack's stickers. The parent fragment, a StickerHost, supplies the stickers for the
 * pack id and is told which one was tapped.
 */
public class StickerFragment extends Fragment {

    private GridView gridView;
    private StickerAdapter adapter;

    /**
     * The id is kept in the arguments bundle so it survives the fragment being recreated;
     * onActivityCreated reads it back under the same key.
     */
    public static StickerFragment newInstance(String packetId) {
        Bundle args = new Bundle(1);
        args.putString("packet_id", packetId);
        StickerFragment fragment = new StickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 72dp in pixels, used as the column width, each cell's square size and the base of its
        // padding; at density 2 that is 144 px.
        int cellSize = (int) DimensionUtils.dpToPx(72, getActivity());
        gridView = new GridView(getActivity());
        gridView.setColumnWidth(cellSize);
        gridView.setNumColumns(GridView.AUTO_FIT);
        // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many columns of the cell width as the grid
        // allows and spreads the leftover width over them.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new StickerAdapter(cellSize);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host is looked up on each tap, and without a StickerHost parent the tap does
                // nothing.
                StickerHost host = findStickerHost();
                if (host != null) {
                    host.onStickerSelected(adapter.getItem(position));
                }
            }
        });
        return gridView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StickerHost host = findStickerHost();
        if (host != null) {
            // The request is made here, after onCreateView, so the adapter already exists even
            // when the host answers at once.
            host.requestStickers(getArguments().getString("packet_id"), new StickersCallback() {
                @Override
                public void onStickersLoaded(ArrayList<Sticker> stickers) {
                    showStickers(stickers);
                }
            });
        }
    }

    private StickerHost findStickerHost() {
        // Only the parent fragment counts; an activity that implements StickerHost is not used.
        return getParentFragment() instanceof StickerHost ? (StickerHost) getParentFragment() : null;
    }

    /**
     * A null list, or one arriving after the view is gone, is ignored.
     */
    private void showStickers(ArrayList<Sticker> stickers) {
        if (stickers != null && adapter != null && getActivity() != null) {
            adapter.clear();
            adapter.addAll(stickers);
        }
    }

    @Override
    public void onDestroyView() {
        // Nulling the adapter before the view goes makes showStickers ignore a callback that
        // arrives later.
        adapter = null;
        super.onDestroyView();
    }

    private class StickerAdapter extends ArrayAdapter<Sticker> {
        private final int cellSize;

        StickerAdapter(int cellSize) {
            super(getActivity(), 0, new ArrayList<Sticker>());
            this.cellSize = cellSize;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because this method creates no views other than ImageViews, so every
            // recycled view is one.
            ImageView image = (ImageView) convertView;
            if (image == null) {
                image = new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(cellSize, cellSize));
                // An eighth of the cell on each side, for example 18 px in a 144 px cell.
                int padding = cellSize / 8;
                image.setPadding(padding, padding, padding, padding);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Loads the sticker from its local file every time a cell is bound, recycled cells
            // included.
            Picasso.with(getContext().getApplicationContext())
                    .load(new File(getItem(position).getPath()))
                    .into(image);
            return image;
        }
    }

    public interface StickersCallback {
        void onStickersLoaded(ArrayList<Sticker> stickers);
    }

    /**
     * Contract for the parent fragment: requestStickers may answer later through the callback, and
     * onStickerSelected receives the tapped item.
     */
    public interface StickerHost {
        void onStickerSelected(Sticker sticker);

        void requestStickers(String packetId, StickersCallback callback);
    }
}
