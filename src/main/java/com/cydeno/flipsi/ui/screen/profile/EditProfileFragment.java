/*
 * Lets the user edit a profile shown as a RecyclerView list. The user passed in the fragment
 * arguments is paired with its stored account, and the adapter then renders editable items and
 * calls back here on photo, add-photo and background taps. Images come from the camera or gallery
 * through an image chooser: an avatar edit goes through a square crop before upload, while an
 * added photo is uploaded as is and appended to the list. Saving validates every non-photo item,
 * builds a sorted map of field and privacy keys, and submits it; on success the stored account is
 * updated and the host activity is asked to refresh its drawer. photoState, requestCode and
 * chosenPath survive recreation so a pending chooser result can still be delivered.
 */
package com.cydeno.flipsi.ui.screen.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;
import com.cydeno.flipsi.ui.adapters.EditProfileListAdapter;
import com.cydeno.flipsi.ui.dialog.BackgroundChooserDialog;
import com.cydeno.flipsi.ui.drawer.DrawerSelectionListener;
import com.cydeno.flipsi.ui.screen.BaseFragment;
import com.cydeno.flipsi.utils.FileUtils;
import com.cydeno.flipsi.utils.InputValidator;
import com.cydeno.flipsi.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Serves as both the list adapter's callback and the image chooser's listener, so taps, chosen
 * images and chooser errors all arrive at this instance.
 */
public class EditProfileFragment extends BaseFragment implements EditProfileListAdapter.EditProfileCallback,
        com.kbeanie.imagechooser.api.ImageChooserListener {


    // saved state
    private static final String KEY_PHOTO_STATE = "photoState";
    /**
     * The chosen path and request code are saved so recreateChooser can rebuild the chooser if the
     * fragment was recreated while the camera or gallery was open.
     */
    private static final String KEY_CHOSEN_PATH = "chosenPath";
    private static final String KEY_REQUEST_CODE = "requestCode";

    /**
     * Read in onImageChosen: EDIT sends the image through the crop screen and uploads it as the
     * avatar, and any other value, such as LOAD, uploads it straight into the photo list.
     */
    private static final int PHOTO_STATE_EDIT = 1;
    private static final int PHOTO_STATE_LOAD = 2;

    /**
     * These codes tell chooser results apart from crop results in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_PICTURE = 291;
    private static final int REQUEST_CODE_CAPTURE_PICTURE = 294;

    /**
     * Matched against the crop activity's request and result codes in onActivityResult.
     */
    private static final int UCROP_REQUEST_CODE = 69;
    private static final int UCROP_RESULT_ERROR = 96;

    /**
     * Profile being edited, read from the arguments; an avatar upload changes its photo URL in
     * place.
     */
    protected User user;

    /**
     * Null until the asynchronous lookup started in onCreateView returns, yet uploadAvatar,
     * saveProfile and submitProfile all dereference it.
     */
    private Account account;

    protected RecyclerView recyclerView;


    /**
     * Created in updateDrawer, which a subclass overrides to supply its own adapter subtype.
     */
    protected EditProfileListAdapter adapter;

    /**
     * Null after recreation; onActivityResult rebuilds it through recreateChooser before
     * submitting a result.
     */
    private com.kbeanie.imagechooser.api.ImageChooserManager imageChooser;

    /**
     * The request code of the last chooser launch, also used when the chooser is rebuilt.
     */
    private int requestCode;
    /**
     * The path returned by choose(), which is passed to reinitialize so a rebuilt chooser can pick
     * up the same pending file.
     */
    private String chosenPath;


    private int photoState;

    /**
     * Only the most recent dialog is tracked; showProgress(false) dismisses it and clears this
     * field.
     */
    private ProgressDialog progressDialog;

    /**
     * The host activity, cast in onAttach and cleared in onDetach; it is null-checked because an
     * account update can finish after detach.
     */
    private DrawerSelectionListener drawerListener;

    /**
     * Stores the user in the arguments under the "user" key, so it survives recreation and
     * onCreateView can read it back.
     */
    public static EditProfileFragment newInstance(User user) {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("user", user);
        fragment.setArguments(args);
        return fragment;
    }

    public EditProfileFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment receives no onCreateOptionsMenu or onOptionsItemSelected,
        // and the save action would never appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_coord, container, false);
        // bindViews must run first, because updateDrawer calls methods on recyclerView.
        bindViews(view);

        updateDrawer();

        if (getArguments() != null) {
            if (getArguments().containsKey("user")) {
                user = getArguments().getParcelable("user");
            }
        }

        if (user != null) {
            // The account is looked up asynchronously. Once it arrives, the adapter is first
            // filled from the local user and account, and then loadProfile runs, which a subclass
            // may use to replace the data with a server copy.
            AccountStorage.getInstance(getActivity().getApplicationContext()).getAccountByNetIdAsync(user.getNetworkId(), new AccountStorage.AccountCallback() {
                @Override
                public void onAccountResult(Account account) {
                    // The callback can fire after the fragment has lost its activity; in that case
                    // the account is ignored and nothing is rendered.
                    if (getActivity() != null) {
                        EditProfileFragment.this.account = account;
                        adapter.loadProfile(user, account, getActivity());
                        loadProfile(user.getUid(), user.getNetworkId());
                    }
                }
            });
        }

        // Restores the chooser state written in onSaveInstanceState, so a result that arrives
        // after recreation still finds the same request code and path.
        if (savedInstanceState != null) {
            photoState = savedInstanceState.getInt(KEY_PHOTO_STATE);
            chosenPath = savedInstanceState.getString(KEY_CHOSEN_PATH);
            requestCode = savedInstanceState.getInt(KEY_REQUEST_CODE);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_PHOTO_STATE, photoState);
        outState.putString(KEY_CHOSEN_PATH, chosenPath);
        outState.putInt(KEY_REQUEST_CODE, requestCode);
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
    }

    protected void updateDrawer() {
        // In spite of its name, this sets up the list: a linear layout, a fresh adapter and this
        // fragment as the adapter's callback.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new EditProfileListAdapter();

        recyclerView.setAdapter(adapter);

        adapter.setCallback(this);

    }

    /**
     * Does nothing here, so the base screen shows only the locally loaded profile;
     * VipEditProfileFragment overrides it to fetch from the server and then call showUser.
     */
    protected void loadProfile(String uid, final int networkId) {
    }

    protected void showUser(User user) {
        // Renders the given user with whatever account is currently held, which is null if the
        // lookup has not returned.
        adapter.loadProfile(user, account, getActivity());
    }

    @Override
    protected int getTitleResId() {
        return R.string.account_edit;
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
    protected void setupViews() {
        super.setupViews();

        // The header offset colour is set to black, and the toolbar gets a semi-transparent black
        // so content shows through beneath it.
        notifyOffsetChanged(Color.parseColor("#000000"));
        getToolbar().setBackgroundColor(Color.parseColor("#55000000"));
    }

    @Override
    public void onPhotoClick() {
        // The state is set before the dialog opens, so onImageChosen later knows to crop and
        // upload the image as the avatar.
        photoState = PHOTO_STATE_EDIT;
        showPhotoSourceDialog();
    }

    @Override
    public void onBackgroundClick() {
        // A background whose folder type is negative is not saved; tapping it opens the store
        // screen instead. A saved background is keyed by the user's uid, and the adapter reloads
        // so the change shows at once.
        final BackgroundChooserDialog chooser = new BackgroundChooserDialog(getActivity());
        chooser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Background background = (Background) parent.getAdapter().getItem(position);
                if (background.getFolderType() >= 0) {
                    AppPrefs.saveBackground(background, user.getUid(), getActivity());
                    adapter.loadProfile(user, account, getActivity());
                } else {
                    ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.STORE, getFragmentManager());
                }
                chooser.dismiss();
            }
        });
        chooser.show();
    }

    @Override
    public void onAddPhotoClick() {
        photoState = PHOTO_STATE_LOAD;
        showPhotoSourceDialog();
    }

    /**
     * The index passed to onClick follows the order of items, with 0 for the camera and 1 for the
     * gallery, so reordering the array means changing the branches too.
     */
    protected void showPhotoSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        CharSequence items[] = new CharSequence[]{
                getString(R.string.att_open_camera),
                getString(R.string.att_open_gallery),
        };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    takePhoto();
                } else if (which == 1) {
                    pickFromGallery();
                }
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void pickFromGallery() {
        // The request code is set before the chooser is built, so it is in place when the instance
        // state is saved. choose() launches the picker and returns the path kept for
        // reinitialization; any exception is printed and nothing else happens.
        requestCode = REQUEST_CODE_PICK_PICTURE;
        imageChooser = new com.kbeanie.imagechooser.api.ImageChooserManager(this, requestCode, "Flipsi", false);
        imageChooser.setImageChooserListener(EditProfileFragment.this);
        try {
            chosenPath = imageChooser.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void takePhoto() {
        // Same as pickFromGallery but with the capture code; here chosenPath is where the camera
        // output is expected, which recreateChooser needs after recreation.
        requestCode = REQUEST_CODE_CAPTURE_PICTURE;
        imageChooser = new com.kbeanie.imagechooser.api.ImageChooserManager(EditProfileFragment.this, requestCode, "Flipsi", false);
        imageChooser.setImageChooserListener(EditProfileFragment.this);
        try {
            chosenPath = imageChooser.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log("EditProfileFragment onActivityResult");
        // The requestCode parameter shadows the field. Chooser results are forwarded only on
        // RESULT_OK, so a cancelled pick or capture is ignored.
        if (requestCode == REQUEST_CODE_PICK_PICTURE || requestCode == REQUEST_CODE_CAPTURE_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (imageChooser == null) {
                    // After recreation the chooser is null; it is rebuilt from the restored field
                    // request code and chosen path.
                    recreateChooser();
                }
                imageChooser.submit(requestCode, data);
            }
        } else if (requestCode == UCROP_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The cropped image's URI is turned into a file path, and that file is uploaded as
                // the new avatar.
                final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(data);
                File croppedFile = new File(resultUri.getPath());
                LogUtils.log("EditProfileFragment onActivityResult UCrop SUCCESS " + croppedFile.getAbsolutePath());
                uploadAvatar(croppedFile.getAbsolutePath());
            } else if (resultCode == UCROP_RESULT_ERROR) {
                // The crop error's message is shown through the same toast path used for chooser
                // errors.
                final Throwable cropError = com.yalantis.ucrop.UCrop.getError(data);
                onError(cropError.getMessage());
            }
        } else {
            // Any other request code goes to BaseFragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // The chooser may be gone after the activity was recreated; restore it with the saved path
    private void recreateChooser() {
        // This uses the field requestCode, restored in onCreateView, and not the code that arrived
        // with the result.
        imageChooser = new com.kbeanie.imagechooser.api.ImageChooserManager(this, requestCode, "Flipsi", false);
        imageChooser.setImageChooserListener(EditProfileFragment.this);
        imageChooser.reinitialize(chosenPath);
    }

    @Override
    public void onImageChosen(final com.kbeanie.imagechooser.api.ChosenImage image) {
        if (getActivity() != null) {
            // The work is posted to the UI thread because launching the crop, showing the progress
            // dialog and showing toasts all touch views; nothing happens if the fragment has lost
            // its activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (image != null) {
                        String filePathOriginal = image.getFilePathOriginal();
                        if (filePathOriginal != null) {
                            // Example: after onPhotoClick the state is EDIT, so the picked file
                            // goes through startCrop; after onAddPhotoClick it is LOAD, so the
                            // file is uploaded directly.
                            if (photoState == PHOTO_STATE_EDIT) {
                                File file = new File(filePathOriginal);
                                startCrop(file);
                            } else {
                                uploadPhoto(filePathOriginal);
                            }
                        } else {
                            onError("No image file");
                        }
                    } else {
                        onError("No image");
                    }
                }
            });
        }
    }

    @Override
    public void onError(final String message) {
        LogUtils.log("EditProfileFragment onError " + message);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void startCrop(File file) {
        // The crop writes to a new file from FileUtils.createImageFile. It is forced to a 1:1
        // ratio, capped at 1024x1024 and saved as JPEG. Starting it with this fragment sends the
        // result to this onActivityResult, where it is matched against UCROP_REQUEST_CODE.
        Uri source = Uri.fromFile(file);
        Uri destination = Uri.fromFile(FileUtils.createImageFile());


        com.yalantis.ucrop.UCrop.Options options = new com.yalantis.ucrop.UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
        options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryDarkColor));
        options.setActiveWidgetColor(ContextCompat.getColor(getActivity(), R.color.myAccentColor));
        options.setToolbarWidgetColor(ContextCompat.getColor(getActivity(), R.color.white));
        options.setToolbarTitle(getString(R.string.crop_image));

        com.yalantis.ucrop.UCrop.of(source, destination)
                .withAspectRatio(1.0F, 1.0F)
                .withMaxResultSize(1024, 1024)
                .withOptions(options)
                .start(getActivity(), this);


    }

    private void uploadAvatar(String filePathOriginal) {
        // A reply that starts with "error" is shown raw. Any other reply is parsed as JSON, where
        // code 0 means success. Example: {"code":0,"image":{"s":"a","m":"b"}} sets the account
        // image to "a" and the user photo URL to "b", because "m" is applied after "s".
        showProgress(true);
        FlipsApi.getInstance(getActivity().getApplicationContext()).uploadAvatar(new File(filePathOriginal), new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String result) {
                if (getActivity() != null) {
                    LogUtils.log("EditProfileFragment uploadAvatar onResult " + result);
                    showProgress(false);
                    if (!result.startsWith("error")) {
                        JsonObject responseJson = new JsonParser().parse(result).getAsJsonObject();
                        int code = responseJson.get("code").getAsInt();
                        if (code == 0) {
                            JsonObject photoJson = responseJson.getAsJsonObject("image");
                            if (photoJson.has("s")) {
                                String avatarUrl = photoJson.get("s").getAsString();
                                user.setPhotoUrl(avatarUrl);
                                account.setImage(avatarUrl);
                            }
                            // When present, the "m" URL overwrites the "s" URL on the user, but
                            // the account keeps "s".
                            if (photoJson.has("m")) {
                                String avatarUrl = photoJson.get("m").getAsString();
                                user.setPhotoUrl(avatarUrl);
                            }

                            adapter.loadProfile(user, account, getActivity());

                            // The changed account is saved, and the drawer is refreshed once the
                            // save completes.
                            updateAccountInfo(account);

                        } else {
                            Toast.makeText(getActivity(), getString(R.string.connection_error) + "(error code: " + code + ")", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.connection_error) + "(" + result + ")", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void uploadPhoto(String filePathOriginal) {
        // On code 0 the image's "key" and "s" fields are passed to adapter.addPhoto. buildParams
        // later sends the access key in a photoN parameter.
        showProgress(true);
        FlipsApi.getInstance(getActivity().getApplicationContext()).uploadImage(new File(filePathOriginal), new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String result) {
                if (getActivity() != null) {
                    LogUtils.log("EditProfileFragment uploadPhoto onResult " + result);
                    showProgress(false);
                    if (!result.startsWith("error")) {
                        JsonObject responseJson = new JsonParser().parse(result).getAsJsonObject();
                        int code = responseJson.get("code").getAsInt();
                        if (code == 0) {
                            JsonObject photoJson = responseJson.getAsJsonObject("image");
                            String accessKey = photoJson.get("key").getAsString();
                            String filename = photoJson.get("s").getAsString();

                            adapter.addPhoto(accessKey, filename);
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.connection_error) + "(error code: " + code + ")", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.connection_error) + "(" + result + ")", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void updateAccountInfo(Account account) {
        // The application context is used because this update can finish after the fragment has
        // gone; the drawer is refreshed only if the host is still attached.
        AccountStorage.getInstance(FlipsApp.getAppContext()).updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
            @Override
            public void onAccountUpdated(Account account) {
                if (drawerListener != null) {
                    drawerListener.onRefreshRequested();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated with the activity's inflater, not the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.action_save:
                KeyboardAwareScroller.hideKeyboard(getActivity());
                validateAndSave();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

    /**
     * Every item is checked without stopping at the first error, so each invalid field shows its
     * own message, and the profile is saved only if all of them pass. An empty list does nothing.
     * Lengths are measured after trimming; for example, a status of 141 characters fails, while a
     * city of "  Oslo  " counts as 4.
     */
    private void validateAndSave() {
        ArrayList<EditProfileListAdapter.ProfileItem> items = adapter.getNonPhotoItems();
        if (items.size() != 0) {
            boolean validated = true;
            for (EditProfileListAdapter.ProfileItem item : items) {
                EditProfileListAdapter.ProfileItem.ItemType itemType = item.type;
                switch (itemType) {
                    case FIRST_NAME:
                    case FLIPSI_NAME:
                        // First and display names are required: a null or blank value, or one that
                        // isValidName rejects, gets the name error, and the length limit is
                        // checked only when that passes.
                        if (item.value == null || item.value.trim().length() == 0 || !InputValidator.isValidName(item.value)) {
                            adapter.setErrorForType(getString(R.string.incorrect_name), itemType);
                            validated = false;
                        } else if (item.value.trim().length() > 255) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 255), itemType);
                            validated = false;
                        }
                        break;
                    case LAST_NAME:
                        // The last name is optional: a blank value passes, and only a non-blank
                        // value must be a valid name.
                        if (item.value.trim().length() > 0 && !InputValidator.isValidName(item.value)) {
                            adapter.setErrorForType(getString(R.string.incorrect_name), itemType);
                            validated = false;
                        } else if (item.value.trim().length() > 255) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 255), itemType);
                            validated = false;
                        }
                        break;
                    case EMAIL:

                        // The email is optional in the same way; only a non-blank value must pass
                        // isValidEmail.
                        if (item.value.trim().length() > 0 && !InputValidator.isValidEmail(item.value)) {
                            adapter.setErrorForType(getString(R.string.incorrect_email), itemType);
                            validated = false;
                        } else if (item.value.trim().length() > 255) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 255), itemType);
                            validated = false;
                        }
                        break;
                    // The country has no checks.
                    case COUNTRY:
                        break;
                    case CITY:
                        if (item.value.trim().length() > 50) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 50), itemType);
                            validated = false;
                        }
                        break;
                    case STATUS:
                        if (item.value.trim().length() > 140) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 140), itemType);
                            validated = false;
                        }
                        break;
                    case SKYPE:
                        if (item.value.trim().length() > 50) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 50), itemType);
                            validated = false;
                        }
                        break;
                    case VIBER:
                        if (item.value.trim().length() > 50) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 50), itemType);
                            validated = false;
                        }
                        break;
                    case SITE:
                    case VIDEO:

                        if (item.value.trim().length() > 255) {
                            adapter.setErrorForType(getString(R.string.incorrect_length, 255), itemType);
                            validated = false;
                        } else if (item.value.trim().length() > 0 && !item.value.startsWith("http://") && !item.value.startsWith("https://")) {
                            adapter.setErrorForType(getString(R.string.errr_start_with_http), itemType);
                            validated = false;
                        }
                        break;
                }

            }
            if (validated) {
                saveProfile(items);
            }
        }

    }

    private void saveProfile(ArrayList<EditProfileListAdapter.ProfileItem> items) {
        showProgress(true);
        // Only accounts with network id 0 are submitted to the server.
        switch (account.getNetworkId()) {
            case 0:
                submitProfile(buildParams(items));
                break;
            default:
                break;
        }
    }

    private Map<String, String> buildParams(ArrayList<EditProfileListAdapter.ProfileItem> items) {
        // A TreeMap keeps the parameters sorted by key. Types without a field key are left out,
        // and because FIRST_NAME and FLIPSI_NAME both map to "nickname", whichever comes later in
        // the list wins.
        Map<String, String> params = new TreeMap<>();
        for (EditProfileListAdapter.ProfileItem item : items) {
            if (item.type != EditProfileListAdapter.ProfileItem.ItemType.PHOTOS) {
                String key = getFieldKey(item.type);
                if (key != null) {
                    params.put(key, item.value);
                }

            } else {
                // There are three slots, each defaulting to "", so photo1 to photo3 are always
                // sent. Example: photos with keys "a" and "b" give photo1=a, photo2=b, photo3="".
                String[] photos = new String[]{"", "", ""};
                if (item.photos != null) {
                    for (int i = 0; i < item.photos.size(); i++) {
                        photos[i] = item.photos.get(i).getAccess_key();
                    }
                }
                for (int i = 1; i <= 3; i++) {
                    params.put("photo" + i, photos[i - 1]);
                }
            }

            // A privacy value of 0 sends no privacy parameter; 1, 2 and 3 are sent as "all",
            // "vips" and "none" under the type's privacy key.
            if (item.privacy != 0) {
                String privacyKey = getPrivacyKey(item.type);
                if (privacyKey != null) {
                    params.put(privacyKey, getPrivacyValue(item.privacy));
                }
            }
        }
        return params;
    }

    private String getFieldKey(EditProfileListAdapter.ProfileItem.ItemType itemType) {
        // Types not listed here, such as LAST_NAME and PHONE, return null, and buildParams skips
        // them.
        String key = null;
        switch (itemType) {
            case FIRST_NAME:
            case FLIPSI_NAME:
                key = "nickname";
                break;
            case EMAIL:
                key = "email";
                break;
            case STATUS:
                key = "status";
                break;
            case CITY:
                key = "city";
                break;
            case SKYPE:
                key = "skype";
                break;
            case VIBER:
                key = "viber";
                break;
            case SITE:
                key = "site1";
                break;
            case VIDEO:
                key = "video";
                break;
            case COUNTRY:
                key = "country";
                break;
        }

        return key;
    }

    private String getPrivacyKey(EditProfileListAdapter.ProfileItem.ItemType itemType) {
        // COUNTRY maps to "address_p". Types not listed return null, so their privacy setting is
        // not sent.
        String key = null;

        switch (itemType) {
            case EMAIL:
                key = "email_p";
                break;
            case SKYPE:
                key = "skype_p";
                break;
            case VIBER:
                key = "viber_p";
                break;
            case SITE:
                key = "site1_p";
                break;
            case VIDEO:
                key = "video_p";
                break;
            case COUNTRY:
                key = "address_p";
                break;
            case PHONE:
                key = "phone_p";
                break;
            case PHOTOS:
                key = "photos_p";
                break;
            default:
                key = null;
        }

        return key;
    }

    private String getPrivacyValue(int privacy) {
        // Any value other than 1, 2 or 3 yields null.
        String value = null;
        switch (privacy) {
            case 1:
                value = "all";
                break;
            case 2:
                value = "vips";
                break;
            case 3:
                value = "none";
                break;
        }
        return value;
    }


    protected void submitProfile(final Map<String, String> params) {
        // On code 0 the sent nickname and email are copied into the account and saved, which keeps
        // the drawer in step. The outcome is shown in a snackbar only while the view still exists.
        FlipsApi.getInstance(getActivity().getApplicationContext()).saveProfile(params, new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String result) {
                showProgress(false);
                LogUtils.log("EditProfileFragment saveFlipsiProfile onResult " + result);
                if (!result.startsWith("error")) {
                    JsonObject response = new JsonParser().parse(result).getAsJsonObject();
                    int code = response.get("code").getAsInt();
                    if (code == 0) {
                        account.setFirst_name(params.get("nickname"));
                        account.setEmail(params.get("email"));
                        updateAccountInfo(account);
                        if (getView() != null) {
                            Snackbar.make(getView(), R.string.success_update, Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        if (getView() != null) {
                            Snackbar.make(getView(), getString(R.string.connection_error) + "(error code: " + code + ")", Snackbar.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.connection_error) + "(" + result + ")", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void showProgress(boolean show) {
        // The dialog cannot be cancelled, so it stays until showProgress(false) is called. Nothing
        // is shown or dismissed while there is no activity.
        if (getActivity() != null) {
            if (show) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.server_send_progress));
                progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        // The host must implement DrawerSelectionListener; if it does not, attaching fails at once
        // with a ClassCastException that names the activity.
        super.onAttach(activity);
        try {
            drawerListener = (DrawerSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDrawerUpdateListener");
        }
    }

    @Override
    public void onDetach() {
        drawerListener = null;
        super.onDetach();
    }
}
