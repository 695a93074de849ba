/*
 * Lists the attachment kinds enabled in the fragment arguments and turns a choice into a
 * MessageBarAttachment for the listener. A tapped row opens an options dialog. Photo options
 * either start an ImageChooserManager to capture or pick an image, or ask the listener to run a
 * search. The result comes back through onActivityResult to the chooser, which calls
 * onImageChosen; that method posts to the UI thread, builds the attachment and hands it to
 * onAttachmentReady. chooserType and mediaPath are saved with the instance state so that a chooser
 * lost to recreation can be rebuilt before the result is submitted.
 */
package com.cydeno.messagebarlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydeno.messagebarlib.attach.MessageBarAttachment;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.File;
import java.util.ArrayList;

public class AttachBarFragment extends Fragment implements ImageChooserListener {

    private AttachListener listener;

    private ArrayList<AttachType> attachTypes;

    /**
     * Request code of the last chooser started. It is used to rebuild the chooser and to decide
     * whether a chosen file is tagged as an image.
     */
    private int chooserType;

    /**
     * The value returned by choose(). It is kept so a rebuilt chooser can be reinitialized with
     * it.
     */
    private String mediaPath;

    /**
     * Null after the fragment is recreated; onActivityResult rebuilds it from chooserType and
     * mediaPath.
     */
    private ImageChooserManager chooser;


    /**
     * The argument keys here must match those read in onCreate. Create the fragment through this
     * method, because onCreate reads the arguments without a null check.
     */
    public static AttachBarFragment newInstance(boolean canPhoto, boolean canVideo, boolean canMap) {
        Bundle args = new Bundle(3);
        args.putBoolean("can_photo", canPhoto);
        args.putBoolean("can_video", canVideo);
        args.putBoolean("can_map", canMap);
        AttachBarFragment fragment = new AttachBarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding the types in PHOTO, VIDEO, MAP order fixes the row order in the list.
        attachTypes = new ArrayList<>();
        Bundle args = getArguments();
        if (args.getBoolean("can_photo")) {
            attachTypes.add(AttachType.PHOTO);
        }
        if (args.getBoolean("can_video")) {
            attachTypes.add(AttachType.VIDEO);
        }
        if (args.getBoolean("can_map")) {
            attachTypes.add(AttachType.MAP);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new AttachAdapter(attachTypes));
        // Restores the chooserType and mediaPath saved before recreation, so a result that arrives
        // afterwards can rebuild the chooser.
        restoreState(savedInstanceState);
        return view;
    }

    private void onItemClicked(AttachType type) {
        Log.d("AttachBarFragment", "onItemClick type=" + type);
        ArrayList<String> items = new ArrayList<>();
        switch (type) {
            case PHOTO:
                // The item order must match the which indices handled in showOptionsDialog: 0
                // captures, 1 picks, 2 searches.
                items.add(getString(R.string.mb_take_photo));
                items.add(getString(R.string.mb_choose_photo));
                items.add(getString(R.string.mb_search_photo));
                break;
            default:
                break;
        }
        showOptionsDialog(type, items);
    }

    private void showOptionsDialog(final AttachType type, final ArrayList<String> items) {
        AlertDialog.Builder menuDialog = new AlertDialog.Builder(getActivity());
        menuDialog.setTitle(getTitleRes(type));
        // The click handler maps the tapped index back to an action by position. Labels and
        // actions therefore stay in step only while this switch and the list built in
        // onItemClicked agree.
        menuDialog.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (type) {
                    case PHOTO:
                        switch (which) {
                            case 0: //take photo
                                startChooser(ChooserType.REQUEST_CAPTURE_PICTURE);
                                break;
                            case 1: //pick photo
                                startChooser(ChooserType.REQUEST_PICK_PICTURE);
                                break;
                            case 2: //search photo
                                requestSearch();
                                break;
                        }
                        break;
                    default:
                        break;
                }

            }
        });
        menuDialog.show();
    }

    private void requestSearch() {
        if (listener != null) {
            listener.onSearchRequested();
        }
    }

    private void startChooser(int mediaType) {
        // Stored before choose() so that onImageChosen and a rebuilt chooser know which request
        // was made.
        chooserType = mediaType;
        chooser = new ImageChooserManager(this, mediaType, "Flipsi", false);
        chooser.setImageChooserListener(this);
        try {
            // If choose() throws, the error is only printed and mediaPath keeps its previous
            // value.
            mediaPath = chooser.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in restoreState.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mediaPath);
        super.onSaveInstanceState(outState);
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                mediaPath = savedInstanceState.getString("media_path");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AttachBarFragment", "onActivityResult ");
        switch (requestCode) {
            // photo pick (291) and photo capture (294) requests
            case ChooserType.REQUEST_PICK_PICTURE:
            case ChooserType.REQUEST_CAPTURE_PICTURE:
                // Cancelled or failed results are dropped without telling the listener.
                if (resultCode == Activity.RESULT_OK) {
                    // After recreation this field is null, so the chooser is rebuilt from the
                    // restored request code and path before the result is submitted.
                    if (chooser == null) {
                        recreateChooser();
                    }
                    chooser.submit(requestCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onImageChosen(final com.kbeanie.imagechooser.api.ChosenImage chosenImage) {
        Log.d("AttachBarFragment", "onImageChosen ");
        // Posts to the UI thread before touching resources or the listener. getActivity() must be
        // non-null when this callback arrives.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (chosenImage != null) {
                    String attachFilePath = chosenImage.getFilePathOriginal();
                    Log.d("AttachBarFragment", "onImageChosen " + attachFilePath);
                    if (attachFilePath != null) {
                        MessageBarAttachment attachment = new MessageBarAttachment();
                        attachment.setId("att_" + System.currentTimeMillis());
                        attachment.setFile(new File(attachFilePath));
                        // The type and title are set only for the two photo request codes; any
                        // other chooserType leaves them unset.
                        if (chooserType == ChooserType.REQUEST_CAPTURE_PICTURE
                                || chooserType == ChooserType.REQUEST_PICK_PICTURE) {
                            attachment.setType(MessageBarAttachment.AttachmentType.IMAGE);
                            attachment.setTitle(getString(getTitleRes(AttachType.PHOTO)));
                        }

                        if (listener != null) {
                            listener.onAttachmentReady(attachment);
                        }

                    } else {
                        // A missing image or path is reported through onError as a toast, and the
                        // listener is not called.
                        onError("No image file");
                    }
                } else {
                    onError("No image");
                }
            }
        });

    }

    @Override
    public void onError(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the application context for the toast and relies on getActivity() still
                // being non-null when the posted runnable runs.
                Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void recreateChooser() {
        chooser = new ImageChooserManager(this, chooserType, "Flipsi", false);
        chooser.setImageChooserListener(this);
        // Passes the saved mediaPath back to the new manager before onActivityResult calls submit
        // on it.
        chooser.reinitialize(mediaPath);
    }

    public void setListener(AttachListener listener) {
        this.listener = listener;
    }

    public enum AttachType {
        PHOTO,
        VIDEO,
        MAP
    }

    /**
     * Keeps the fragment's attachTypes list by reference rather than copying it.
     */
    private class AttachAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<AttachType> items;

        public AttachAdapter(ArrayList<AttachType> types) {
            items = types;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.att_item, parent, false);
            final ItemViewHolder holder = new ItemViewHolder(v);
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's adapter position at click time, so the clicked type
                    // matches the row even after the holder is rebound.
                    onItemClicked(items.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int title = getTitleRes(items.get(position));
            final int drawable = getIconRes(items.get(position));
            Drawable icon = getResources().getDrawable(drawable);
            // MULTIPLY tints the icon by multiplying its colors with the accent color.
            icon.setColorFilter(getResources().getColor(R.color.message_bar_accent), PorterDuff.Mode.MULTIPLY);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            TextView view = viewHolder.label;
            view.setText(title);
            view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public final TextView label;

            public ItemViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.text);
            }
        }
    }

    /**
     * onSearchRequested comes from the third photo option. onAttachmentReady is called on the UI
     * thread with an attachment backed by a file.
     */
    public interface AttachListener {
        void onSearchRequested();

        void onAttachmentReady(MessageBarAttachment attachment);
    }

    /**
     * Shared by the adapter rows, so each row's icon and title come from the same per-type
     * mapping.
     */
    public static int getIconRes(AttachType item) {
        int icon = 0;
        switch (item) {
            case PHOTO:
                icon = R.drawable.ic_mb_photo_vector;
                break;
            case VIDEO:
                icon = R.drawable.ic_mb_video_vector;
                break;
            case MAP:
                icon = R.drawable.ic_mb_map_vector;
                break;
        }
        return icon;
    }

    /**
     * Also supplies the title of image attachments in onImageChosen, through the PHOTO entry.
     */
    public static int getTitleRes(AttachType item) {
        int icon = 0;
        switch (item) {
            case PHOTO:
                icon = R.string.mb_item_photo;
                break;
            case VIDEO:
                icon = R.string.mb_item_video;
                break;
            case MAP:
                icon = R.string.mb_item_map;
                break;
        }
        return icon;
    }
}
