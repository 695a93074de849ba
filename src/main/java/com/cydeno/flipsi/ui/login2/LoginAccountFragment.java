/*
 * Second login step, which either names a new account or signs up with email and password, chosen
 * by the "state" argument (0 or 1). The locally stored account with net id 0 is loaded
 * asynchronously, and the views are wired only once it arrives. Picking an avatar runs from a
 * camera/gallery dialog through ImageChooserManager to onImageChosen, then a square UCrop, then
 * onActivityResult, which stores and shows the cropped file. A valid Continue calls
 * listener.createAccount and slides this panel out, then replaces it with a ProgressFragment.
 * Chooser type and path are saved across activity recreation so a pending chooser result can still
 * be delivered.
 */
package com.cydeno.flipsi.ui.login2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.AvatarTransformation;
import com.cydeno.flipsi.utils.FileUtils;
import com.cydeno.flipsi.utils.ImageUtils;
import com.cydeno.flipsi.utils.InputValidator;
import com.kbeanie.imagechooser.api.ChooserType;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class LoginAccountFragment extends Fragment implements ImageChooserListener {

    private LoginAccountListener listener;

    /**
     * 0 shows the name field, 1 shows email and password; it comes from the "state" argument and
     * defaults to 0.
     */
    private int accountState;
    /**
     * True while there is no avatar file and the trimmed name is shorter than 3 characters; Next
     * then skips account creation.
     */
    private boolean skipMode;
    private String accountName;
    private Account account;
    /**
     * Cropped avatar chosen here, or the "imagePath" argument in state 1; it is passed to
     * createAccount and may be null.
     */
    private File imageFile;

    private View rootView;
    private RelativeLayout avatarLayout;
    private EditText nameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private ImageView planetImage;
    private ImageView satelliteImage;
    private Button nextButton;

    private ImageChooserManager mediaChooser;
    /**
     * Path returned by ImageChooserManager.choose(); it is saved with the instance state and given
     * back to reinitialize() after recreation.
     */
    protected String mediaPath;
    /**
     * Which chooser request (capture or pick) is in progress; it is saved and restored with
     * mediaPath.
     */
    private int chooserType;

    /**
     * Kept current by observeKeyboard; openProgressFragment reads it to hide the keyboard before
     * switching fragments.
     */
    protected boolean keyboardVisible;
    int keyboardHeight = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement LoginAccountListener, which gets createAccount and
            // onSkip.
            listener = (LoginAccountListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginAccountFragmentInterface");
        }
    }


    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null)
            refWatcher.watch(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_fragment_account, container, false);

        Bundle arguments = getArguments();

        if (arguments != null) {
            accountState = arguments.getInt("state", 0);
            // Only the email step takes a name and image path from the arguments; the name step
            // gets its name from the stored account.
            if (accountState == 1) {
                accountName = arguments.getString("accountName");
                String imagePath = arguments.getString("imagePath");
                if (imagePath != null)
                    imageFile = new File(imagePath);
            }
        }

        // setupViews reads account, so it runs from this callback rather than directly; if the
        // fragment has detached by then, the views are never wired.
        AccountStorage.getInstance(getActivity().getApplicationContext()).getAccountByNetIdAsync(0, new AccountStorage.AccountCallback() {
            @Override
            public void onAccountResult(Account result) {
                if (getActivity() != null) {
                    account = result;
                    setupViews();
                }
            }
        });

        observeKeyboard(rootView);

        // Starts before the account arrives; the panel slides in while views may not be wired yet.
        animateIn();

        return rootView;
    }

    private void animateIn() {

        // Pushes the panel off to the right first so it stays hidden until the logo has moved
        // away.
        rootView.setTranslationX(2000f);

        View logoImg = getActivity().findViewById(R.id.logo);
        if (logoImg != null) {

            // Chain of steps: the logo slides 1000 px left in 200 ms, then the container's layout
            // weight becomes 30 and the panel slides from 1500 px to 0, also in 200 ms.
            ObjectAnimator animX = ObjectAnimator.ofFloat(logoImg, "translationX", 0f,
                    -1000f);
            animX.setDuration(200);

            animX.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (getActivity() != null) {

                        View container = getActivity().findViewById(R.id.container);
                        ((LinearLayout.LayoutParams)container.getLayoutParams()).weight = 30f;
                        container.requestLayout();

                        ObjectAnimator animPanel = ObjectAnimator.ofFloat(rootView, "translationX", 1500f,
                                0f);
                        animPanel.setDuration(200);
                        animPanel.start();
                    }
                }
            });

            animX.start();

        }

    }

    /**
     * Reverse of animateIn: the panel slides 1500 px left, then the container weight returns to 3,
     * the logo slides back in from 1500 px, and the progress screen replaces this fragment.
     */
    private void animateOutAndProceed() {

        ObjectAnimator animX = ObjectAnimator.ofFloat(rootView, "translationX", 0f, -1500f);
        animX.setDuration(200);

        animX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (getActivity() != null) {
                    View container = getActivity().findViewById(R.id.container);
                    ((LinearLayout.LayoutParams)container.getLayoutParams()).weight = 3f;
                    container.requestLayout();

                    ImageView logoImg = (ImageView) getActivity().findViewById(R.id.logo);
                    ObjectAnimator animX = ObjectAnimator.ofFloat(logoImg, "translationX", 1500f,
                            0f);
                    animX.setDuration(200);
                    animX.start();

                    // Runs only once the exit animation ends and only if still attached. The
                    // caller calls listener.createAccount right after starting this animation, so
                    // the listener hears first.
                    openProgressFragment();

                }
            }
        });

        animX.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores chooser fields saved in onSaveInstanceState so recreateChooser can rebuild the
        // same manager if a chooser result arrives after recreation.
        restoreState(savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }


    private void setupViews() {

        if (getActivity() != null) {

            avatarLayout = (RelativeLayout) rootView.findViewById(R.id.avaLay);
            LinearLayout nameLayout = (LinearLayout) rootView.findViewById(R.id.nameLay);
            LinearLayout emailLayout = (LinearLayout) rootView.findViewById(R.id.emailLay);
            planetImage = (ImageView) rootView.findViewById(R.id.planeta);
            satelliteImage = (ImageView) rootView.findViewById(R.id.satelite);
            nextButton = (Button) rootView.findViewById(R.id.btnNext);

            if (accountState == 0) {
                nameLayout.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);

                nameInput = (EditText) rootView.findViewById(R.id.etName);
                nameInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Whitespace-only input is wiped: typing " " gives length 1 but trimmed
                        // length 0, so the text is reset. The reset fires this watcher again with
                        // an empty string, which then updates the button.
                        if (s.length() > 0 && s.toString().trim().length() == 0)
                            nameInput.setText("");
                        else {
                            updateNextButton(imageFile, s.toString());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Setting the stored first name fires the watcher, which already updates the
                // button; the direct call below covers the case where no name is stored.
                if (account.getFirst_name() != null)
                    nameInput.setText(account.getFirst_name());

                updateNextButton(imageFile, nameInput.getText().toString());

            } else if (accountState == 1) {
                nameLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);

                emailInput = (EditText) rootView.findViewById(R.id.etEmail);
                passwordInput = (EditText) rootView.findViewById(R.id.etPass);

                // An email saved on the stored account takes precedence over the one AppUtils
                // finds on the device; if neither exists, the field stays empty.
                String email = null;
                if (account.getEmail() != null)
                    email = account.getEmail();
                else
                    email = AppUtils.getAccountEmail(getActivity());

                if (email != null)
                    emailInput.setText(email);

            }

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (accountState == 0) {

                        // An empty name is sent as null. That is only possible when an avatar was
                        // chosen, since otherwise skipMode would be true. For example, "ab" is
                        // rejected (trimmed length 2), while "" with an image gives
                        // createAccount(null, null, null, file).
                        if (!skipMode) {

                            String name = nameInput.getText().toString();

                            if (name.length() > 0) {
                                if (name.trim().length() < 3 || !InputValidator.isValidName(name)) {
                                    nameInput.setError(getString(R.string.incorrect_name));
                                    return;
                                }
                            } else name = null;

                            animateOutAndProceed();
                            listener.createAccount(name, null, null, imageFile);
                        } else {
                            // The choice to skip is saved in AppPrefs before the listener is told.
                            AppPrefs.setSkipAccScreen(true, getActivity().getApplicationContext());
                            listener.onSkip();
                        }

                    } else if (accountState == 1) {

                        // Every field is checked before deciding, so empty or bad email and
                        // password each show their own error at once, with only the first failing
                        // rule per field.
                        boolean allValid = true;

                        String email = emailInput.getText().toString();
                        if (email.isEmpty()) {
                            emailInput.setError(getString(R.string.enter_email));
                            allValid = false;
                        } else if (!InputValidator.isValidEmail(email)) {
                            emailInput.setError(getString(R.string.incorrect_email));
                            allValid = false;
                        }

                        String password = passwordInput.getText().toString();
                        if (password.isEmpty()) {
                            passwordInput.setError(getString(R.string.enter_pass));
                            allValid = false;
                        } else if (!InputValidator.isValidLength(password)) {
                            passwordInput.setError(getString(R.string.pass_length));
                            allValid = false;
                        } else if (!InputValidator.hasNoSpaces(password)) {
                            passwordInput.setError(getString(R.string.pass_invalid));
                            allValid = false;
                        }

                        if (allValid) {
                            animateOutAndProceed();
                            // The name here is the "accountName" argument, not a field on this
                            // screen; it may be null.
                            listener.createAccount(accountName, email, password, imageFile);
                        }
                    }
                }
            });


            avatarLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showImageSourceDialog();
                }
            });

            setupAvatars();
        }

    }

    protected void updateNextButton(File file, String name) {
        // Example: no file and name " ab " trims to "ab" (2 characters), so the button reads Skip.
        // "Ann", or any name once an avatar is set, gives Continue.
        skipMode = file == null && name.trim().length() < 3;
        int stringID = skipMode ? R.string.btn_skip : R.string.continue_button;
        nextButton.setText(stringID);
    }

    private void openProgressFragment() {

        // The soft keyboard is closed through the focused view's window token; with no focused
        // view it is left as is.
        if (keyboardVisible) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null)
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.slide_right_to_left_in, 0, 0, R.animator.slide_left_to_right_out);
        // The progress screen replaces this fragment in the same container and is added to the
        // back stack, so Back pops it and brings this step back.
        transaction.replace(R.id.container, ProgressFragment.newInstance(R.string.server_send_progress));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    protected void showImageSourceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(new CharSequence[] {getString(R.string.att_open_camera),
                getString(R.string.att_open_gallery)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Item 0 is the camera and item 1 the gallery, matching the order of the
                        // two labels above.
                        if (item == 0) {
                            openCamera();
                        } else if (item == 1) {
                            openGallery();
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }


    /**
     * chooserType is set before the manager is built, and it is saved in onSaveInstanceState so
     * recreateChooser can rebuild the same kind. If choose() throws, mediaPath keeps its old value.
     */
    private void openCamera() {
        chooserType = ChooserType.REQUEST_CAPTURE_PICTURE;
        mediaChooser = new ImageChooserManager(this, chooserType, "Flipsi", false);
        mediaChooser.setImageChooserListener(this);
        try {
            mediaPath = mediaChooser.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void openGallery() {

        // Same as openCamera, but picks an existing picture instead.
        chooserType = ChooserType.REQUEST_PICK_PICTURE;
        mediaChooser = new ImageChooserManager(this, chooserType, "Flipsi", false);
        mediaChooser.setImageChooserListener(this);
        try {
            mediaPath = mediaChooser.choose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ChooserType.REQUEST_PICK_PICTURE || requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {

            if (resultCode == Activity.RESULT_OK) {
                // After the activity is recreated the manager is gone, so it is rebuilt from the
                // restored chooserType and mediaPath before the result is handed over.
                if (mediaChooser == null) {
                    recreateChooser();
                }
                // The manager reports back through onImageChosen or onError, and success leads on
                // to the crop.
                mediaChooser.submit(requestCode, data);
            }

        } else if (requestCode == UCrop.REQUEST_CROP) {

            if (resultCode == Activity.RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                // This local shadows the field; setProfileImage stores it in the field.
                File imageFile = new File(resultUri.getPath());

                setProfileImage(imageFile, planetImage);


            } else if (resultCode == UCrop.RESULT_ERROR) {
                final Throwable cropError = UCrop.getError(data);
                // A failed crop is shown with the same toast as chooser errors; a cancelled crop
                // does nothing.
                onError(cropError.getMessage());
            }

        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the file as the avatar to send, refreshes the Skip/Continue label in the name step,
     * and loads the file into the view as a square of profile_photo_size. The transformation gets
     * half that size, e.g. 96 px gives 48.
     */
    private void setProfileImage(File imageFile, ImageView imgView) {

        this.imageFile = imageFile;

        // the name field only exists in the name step
        if (nameInput != null)
            updateNextButton(this.imageFile, nameInput.getText().toString());

        int avaSize = imgView.getContext().getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
        Picasso.with(imgView.getContext())
                .load(imageFile)
                .resize(avaSize, avaSize).transform(new AvatarTransformation((int)(avaSize * 0.5f), 0)).centerCrop()
                .placeholder(imgView.getDrawable()).into(imgView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                com.cydeno.flipsi.utils.LogUtils.log("LoginAccountFragment setPicFile onError");
                LoginAccountFragment.this.onError("Error load image");
            }
        });
    }

    /**
     * Same sizing as setProfileImage, but for a URL and with no error callback, so a failed load
     * leaves the placeholder.
     */
    private void loadProfileImage(String url, ImageView imgView) {
        int avaSize = imgView.getContext().getResources().getDimensionPixelSize(R.dimen.profile_photo_size);
        Picasso.with(imgView.getContext())
                .load(url)
                .resize(avaSize, avaSize).transform(new AvatarTransformation((int)(avaSize * 0.5f), 0)).centerCrop()
                .placeholder(imgView.getDrawable()).into(imgView);
    }

    private void setupAvatars() {
        if (getActivity() != null) {

            int avaSize = getActivity().getResources().getDimensionPixelSize(R.dimen.profile_photo_size);

            // A locally chosen file wins over the image stored on the account; with neither, the
            // planet view keeps its layout image.
            if (imageFile != null) {
                setProfileImage(imageFile, planetImage);
            } else if (account.getImage() != null) {
                loadProfileImage(account.getImage(), planetImage);
            }

            // The satellite icon is built at half the avatar size and transformed with a quarter
            // of it. For example, 120 px gives a 60 px icon and 30 as the transformation's first
            // argument.
            Bitmap satelliteBitmap = ImageUtils.getNetworkIcon(0, (float)avaSize * 0.5f,
                                                               1, getActivity());

            Bitmap avatar = new AvatarTransformation((int)((float)avaSize * 0.5f * 0.5f), 0).transform(satelliteBitmap);

            satelliteImage.setImageBitmap(avatar);
        }
    }

    private void startCrop(File file) {
        Uri sourceUri = Uri.fromFile(file);
        // The crop is written to a new file from FileUtils and never overwrites the chosen
        // original.
        Uri destinationUri = Uri.fromFile(FileUtils.createImageFile());

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryColor));
        options.setStatusBarColor(ContextCompat.getColor(getActivity(), R.color.myPrimaryDarkColor));
        options.setActiveWidgetColor(ContextCompat.getColor(getActivity(), R.color.myAccentColor));
        options.setToolbarWidgetColor(ContextCompat.getColor(getActivity(), R.color.white));
        options.setToolbarTitle(getString(R.string.crop_image));

        // Forces a 1:1 crop no larger than 1024x1024. Starting it with this fragment sends the
        // result to this fragment's onActivityResult under UCrop.REQUEST_CROP.
        UCrop.of(sourceUri, destinationUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(1024, 1024)
                .withOptions(options)
                .start(getActivity(), this);
    }

    public void observeKeyboard(final View rootView){

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // The gap between the root view's height and the bottom of the visible frame. For
                // example, at density 2 the threshold below is 200 px, so a 600 px gap counts as a
                // shown keyboard.
                int heightDiff = rootView.getRootView().getHeight() - r.bottom;

                // a large gap below the visible frame means the soft keyboard is shown; the
                // navigation bar alone stays under 100 dp
                if (heightDiff > 100 * rootView.getResources().getDisplayMetrics().density) {

                    if (!keyboardVisible || keyboardHeight != heightDiff) {
                        keyboardVisible = true;
                    }

                } else if (keyboardVisible) {
                    keyboardVisible = false;
                }

                // The last gap is recorded whether or not the keyboard is shown.
                keyboardHeight = heightDiff;
            }
        });
    }

    /**
     * Used after recreation. The chooser type and path come from the saved state, and the saved
     * path is passed back through reinitialize().
     */
    private void recreateChooser() {

        mediaChooser = new ImageChooserManager(this, chooserType, "Flipsi", false);
        mediaChooser.setImageChooserListener(this);
        mediaChooser.reinitialize(mediaPath);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saved so restoreState can bring them back before a chooser result is delivered to a
        // recreated fragment.
        outState.putInt("chooser_type", chooserType);
        outState.putString("media_path", mediaPath);
        super.onSaveInstanceState(outState);
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Missing keys leave the current values, so a first creation keeps the defaults.
            if (savedInstanceState.containsKey("chooser_type")) {
                chooserType = savedInstanceState.getInt("chooser_type");
            }
            if (savedInstanceState.containsKey("media_path")) {
                mediaPath = savedInstanceState.getString("media_path");
            }
        }
    }


    @Override
    public void onImageChosen(final ChosenImage image) {
        // Handling moves to the UI thread because starting the crop uses the activity. A null
        // image or a missing original path is reported through onError instead of being cropped.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (image != null) {
                    final String filePathOriginal = image.getFilePathOriginal();

                    if (filePathOriginal != null) {
                        File file = new File(filePathOriginal);
                        startCrop(file);

                    } else {
                        onError("No image file");
                    }
                } else {
                    onError("No image");
                }
            }
        });
    }

    /**
     * Also used for crop and Picasso load failures, not only chooser errors. It logs the reason
     * and shows it as a long toast on the UI thread.
     */
    @Override
    public void onError(final String reason) {
        com.cydeno.flipsi.utils.LogUtils.log("LoginAccountFragment onError " + reason);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
            }
        });
    }


    public interface LoginAccountListener {

        /**
         * Any of name, email, password and avatar may be null: the name step sends null email and
         * password, and the name is null when left empty.
         */
        void createAccount(String name, String email, String password, File avatar);

        void onSkip();

    }
}
