/*
 * Horizontally scrolling view whose single child is a LinearLayout of tiles. attachList and
 * itemsLayout are kept in step: each add appends one tile, and a tile's remove button takes out
 * both the entry and the tile. Visibility follows the list, GONE when it is empty and VISIBLE
 * after any add. The host reads the list through getAttachList, hears of removals through
 * AttachmentRemoveListener and empties the strip with clear.
 */
package com.cydeno.messagebarlib.attach;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydeno.messagebarlib.keyboard.DimensionUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Strip above the message field with one tile per attachment: its picture (file or url) or its
 * title, and a remove button. The strip is shown only while it holds attachments.
 */
public class AttachTopContainer extends HorizontalScrollView {

    /**
     * Holds the tiles in the order they were added, as the scroll view's only child, since a
     * HorizontalScrollView accepts one.
     */
    private LinearLayout itemsLayout;
    /**
     * Parallel to the tiles in itemsLayout and kept in the same order.
     */
    private ArrayList<MessageBarAttachment> attachList = new ArrayList<MessageBarAttachment>();
    private AttachmentRemoveListener removeListener;

    public AttachTopContainer(Context context) {
        super(context);
        // All three constructors share initView, so a strip built from XML and one built in code
        // start the same way.
        initView();
    }

    public AttachTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AttachTopContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        itemsLayout = new LinearLayout(getContext());
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap-content width lets the row grow past the screen so it can scroll.
        addView(itemsLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The strip stays hidden until the first attachment is added.
        setVisibility(View.GONE);
    }

    public void setOnRemoveAttachListener(AttachmentRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public boolean hasAttachments() {
        return !attachList.isEmpty();
    }

    /**
     * The list itself, not a copy; clear() replaces it, so a list handed out earlier keeps its
     * items.
     */
    public ArrayList<MessageBarAttachment> getAttachList() {
        return attachList;
    }

    public void addAttachment(final MessageBarAttachment attachment) {
        // Duplicates are allowed: adding the same attachment twice gives two tiles.
        attachList.add(attachment);
        // Tiles are 56 dp square with a 4 dp margin, e.g. 112 px and 8 px at density 2.
        int size = (int) DimensionUtils.dpToPx(56, getContext());
        int margin = (int) DimensionUtils.dpToPx(4, getContext());

        final FrameLayout tile = new FrameLayout(getContext());
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(size, size);
        tileParams.setMargins(margin, margin, margin, margin);
        tileParams.gravity = Gravity.CENTER_VERTICAL;

        // A file takes precedence over a url; with neither, the title is shown.
        if (attachment.getFile() != null || attachment.getUrl() != null) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.addView(image, new FrameLayout.LayoutParams(size, size));
            Picasso picasso = Picasso.with(getContext().getApplicationContext());
            if (attachment.getFile() != null) {
                // resize and centerCrop make Picasso decode a bitmap only the size of the tile.
                picasso.load(attachment.getFile()).resize(size, size).centerCrop().into(image);
            } else {
                picasso.load(attachment.getUrl()).resize(size, size).centerCrop().into(image);
            }
        } else {
            // a title reads on one line, as wide as it needs, with the remove button beside it
            tileParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            TextView title = new TextView(getContext());
            title.setText(attachment.getTitle());
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.DKGRAY);
            title.setSingleLine(true);
            // Right padding of a third of the tile keeps the text clear of the remove button in
            // the top end corner.
            title.setPadding(0, 0, size / 3, 0);
            tile.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, size));
        }

        ImageView removeButton = new ImageView(getContext());
        removeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // E.g. a 112 px tile gives a 37 px button.
        int buttonSize = size / 3;
        tile.addView(removeButton, new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP | Gravity.END));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured tile makes the click remove exactly the view the button sits in.
                removeAttachment(attachment, tile);
            }
        });

        itemsLayout.addView(tile, tileParams);
        setVisibility(View.VISIBLE);
    }

    /**
     * The listener is told after the tile is gone, so hasAttachments already reflects the removal.
     */
    private void removeAttachment(MessageBarAttachment attachment, View tile) {
        // remove uses equals, which MessageBarAttachment does not override, so it takes out the
        // first entry that is this same object.
        attachList.remove(attachment);
        itemsLayout.removeView(tile);
        if (attachList.isEmpty()) {
            setVisibility(View.GONE);
        }
        if (removeListener != null) {
            removeListener.onAttachmentRemoved(attachment);
        }
    }

    public void clear() {
        // No remove events are sent here, so the listener does not hear of attachments cleared
        // this way.
        attachList = new ArrayList<MessageBarAttachment>();
        itemsLayout.removeAllViews();
        setVisibility(View.GONE);
    }

    public interface AttachmentRemoveListener {
        void onAttachmentRemoved(MessageBarAttachment attachment);
    }
}
