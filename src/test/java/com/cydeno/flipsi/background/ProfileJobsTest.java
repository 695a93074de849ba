/*
 * Exercises the user's own profile screens on a signed-in Flipsi account. Each test edits through
 * the screens' list rows and menu items, then polls the server's profile until the change shows.
 * Tests sign in, open the main screen and then push the editor or the VIP profile, finding rows by
 * the text they show. ownProfile fetches the profile through FlipsApi anew on each call, and the
 * waits compare against that result.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.screen.profile.EditProfileFragment;
import com.cydeno.flipsi.ui.screen.profile.VipEditProfileFragment;
import com.cydeno.flipsi.ui.screen.profile.VipProfileFragment;
import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The own profile edited and the own VIP profile shown and edited, through the profile screens. */
public class ProfileJobsTest extends BackgroundTestBase {


    @Test
    public void ownProfileEditedOnTheScreenIsSaved() throws Exception {
        Fragment editor = openOwnEditor(signInToFlipsi("+15550177002"));
        ((TextInputLayout) row(editor, "Name").findViewById(R.id.textInput)).getEditText().setText("Dora");
        ((TextInputLayout) row(editor, "Email").findViewById(R.id.textInput)).getEditText().setText("dora@mail.example");
        // The save menu item sends the edited fields, and the polling below checks the server's
        // copy.
        shadowOf(main).clickMenuItem(R.id.action_save);

        // The edited name arrives on the server as the profile's nickname.
        JsonObject profile = profileOnServer("Dora");
        assertEquals("dora@mail.example", profile.get("email").getAsString());
        // this editor shows no privacy control, so it sends no privacy
        assertFalse(profile.has("email_p"));
        // The locally stored account for network 0 must pick up the new first name as well.
        waitFor("the account renamed", new Callable<Boolean>() {
            public Boolean call() {
                return "Dora".equals(AccountStorage.getInstance(app).getAccountByNetId(0).getFirst_name());
            }
        });
    }

    @Test
    public void aNameTheSaveRefusedIsTypedOnInTheSameField() throws Exception {
        Fragment editor = openOwnEditor(signInToFlipsi("+15550177004"));
        // An empty name is what the save refuses, leaving an error on the field.
        nameInput(editor).getEditText().setText("");
        shadowOf(main).clickMenuItem(R.id.action_save);
        idle();
        assertNotNull(nameInput(editor).getError());

        // Typing is simulated by inserting at the cursor, as a keyboard does, and then running the
        // looper.
        EditText name = nameInput(editor).getEditText();
        name.requestFocus();
        name.getText().insert(name.getSelectionStart(), "D");
        idle();
        // The field is looked up again because the list may rebind the row after the error. The
        // next character must still go to a focused field that holds the first one.
        name = nameInput(editor).getEditText();
        assertTrue(name.hasFocus());
        name.getText().insert(name.getSelectionStart(), "o");
        // Both characters must land in order in one field, giving "Do".
        assertEquals("Do", name.getText().toString());
    }

    @Test
    public void ownAvatarPickedFromTheGalleryIsCroppedUploadedAndKept() throws Exception {
        Fragment editor = openOwnEditor(signInToFlipsi("+15550177003"));
        // A 64 by 48 JPEG at quality 90 is written to app storage as the picture the gallery
        // returns.
        File picture = new File(app.getFilesDir(), "holiday.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        row(editor, "Choose from gallery").findViewById(R.id.btnChangePhoto).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Gallery"
        // the gallery hands back the picture, then the crop screen opens on it and answers
        IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // The gallery's answer carries a file URI for that picture.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        final IntentForResult[] crop = new IntentForResult[1];
        // The crop screen starts only after the gallery result is handled, so it is polled for.
        // The assignment inside the lambda keeps its intent.
        waitFor("the crop screen", () -> (crop[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // A real UCropActivity runs on that intent, and its result code and intent are passed back
        // unchanged.
        ShadowActivity cropped = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop[0].intent).setup().get());
        shadowOf(main).receiveResult(crop[0].intent, cropped.getResultCode(), cropped.getResultIntent());

        // The avatar's "s" address on the server must become the stored account's image.
        waitFor("the avatar on the server", () -> ownProfile().has("avatar"));
        final String address = ownProfile().getAsJsonObject("avatar").get("s").getAsString();
        waitFor("the account's image", () -> address.equals(AccountStorage.getInstance(app).getAccountByNetId(0).getImage()));
    }

    @Test
    public void ownVipProfileShowsItsFieldsAndItsEditorSendsTheChosenPrivacy() throws Exception {
        // Anna's name, e-mail and site are looked up as rows of the VIP profile.
        Fragment profile = openOwnVipProfile();
        row(profile, "Anna");
        row(profile, "anna@mail.example");
        row(profile, "https://anna.example/");

        shadowOf(main).clickMenuItem(R.id.action_edit);
        Fragment editor = shown(VipEditProfileFragment.class);
        // The spinner in the e-mail row holds that field's privacy choice.
        final Spinner emailPrivacy = (Spinner) row(editor, "Email").findViewById(R.id.spPrivacy);
        // The editor shows the current setting only after loading it, so position 2 is awaited
        // before it is changed.
        waitFor("the e-mail's privacy shown", new Callable<Boolean>() {
            public Boolean call() {
                return emailPrivacy.getSelectedItemPosition() == 2;
            }
        });
        // Position 0 is the choice that the save must send as "all" for the e-mail.
        emailPrivacy.setSelection(0);
        // the spinner reports the choice when it is laid out again
        row(editor, "Email");
        idle();
        shadowOf(main).clickMenuItem(R.id.action_save);

        final JsonObject[] saved = new JsonObject[1];
        waitFor("the privacy on the server", new Callable<Boolean>() {
            public Boolean call() {
                saved[0] = ownProfile();
                return saved[0].get("email_p").getAsString().equals("all");
            }
        });
        // The phone's privacy is left as it was and keeps "vips".
        assertEquals("vips", saved[0].get("phone_p").getAsString());
    }

    @Test
    public void aSiteTypedAfterACountryWasPickedIsSavedAsTheSite() throws Exception {
        openOwnVipProfile();
        shadowOf(main).clickMenuItem(R.id.action_edit);
        Fragment editor = shown(VipEditProfileFragment.class);
        row(editor, "Country");
        // the screen shows the fields from the country down
        RecyclerView list = (RecyclerView) editor.getView().findViewById(R.id.list);
        // Scrolling to the last item brings the country row and the fields below it into the
        // laid-out children that onScreen searches.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        Spinner country = (Spinner) onScreen(list, "Country").findViewById(R.id.spinner);
        // as the drop-down picks it (the one-argument form skips the spinner's own layout here)
        country.setSelection(1, false);
        idle();
        // After the country is picked, the City row must be on screen.
        onScreen(list, "City");
        ((TextInputLayout) onScreen(list, "https://anna.example/").findViewById(R.id.textInput)).getEditText()
                .setText("https://berg.example/");
        shadowOf(main).clickMenuItem(R.id.action_save);

        final JsonObject[] saved = new JsonObject[1];
        // The typed address must arrive as site1_url, and with no city chosen the saved profile
        // has no city key at all.
        waitFor("the site on the server", () -> (saved[0] = ownProfile()).has("site1_url")
                && saved[0].get("site1_url").getAsString().equals("https://berg.example/"));
        assertFalse(saved[0].has("city"));
    }

    /** The row the screen shows with the text, as laid out on the screen. */
    private static View onScreen(RecyclerView list, String text) {
        // Only the list's attached children are searched, not every adapter item. A row scrolled
        // out of view is therefore not found, and the lookup fails with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " on the screen");
    }

    /** Anna's own VIP profile, as the drawer header opens it for a VIP. */
    private Fragment openOwnVipProfile() throws Exception {
        Account anna = signInToFlipsi("+15550100101");
        // the name and e-mail Login2Activity keeps from get_profile
        anna.setFirst_name("Anna");
        anna.setEmail("anna@mail.example");
        // The account is saved with these values before the main screen opens, and saveAccount
        // must report success.
        assertTrue(AccountStorage.saveAccount(anna, app));
        openMain();
        // The screen is switched through ScreenManager with the main activity's fragment manager.
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.MY_VIP_PROFILE, main.getFragmentManager());
        return shown(VipProfileFragment.class);
    }

    private TextInputLayout nameInput(Fragment editor) {
        return (TextInputLayout) row(editor, "Name").findViewById(R.id.textInput);
    }

    private Fragment openOwnEditor(Account own) {
        openMain();
        // Only the uid and network 0 are set on the User handed to the editor.
        User user = new User();
        user.setUid(own.getUid());
        user.setNetworkId(0);
        // as ProfileFragment's edit item opens it
        main.getFragmentManager().beginTransaction().replace(R.id.container,
                EditProfileFragment.newInstance(user), "EditProfileFragment").addToBackStack(null).commit();
        return shown(EditProfileFragment.class);
    }

    private void openMain() {
        connect(1);
        main = openMainActivity();
        // The looper is run so that the main screen's startup work finishes before another screen
        // is pushed over it.
        idle();
    }

    private JsonObject profileOnServer(final String nickname) {
        final JsonObject[] profile = new JsonObject[1];
        // Polls until the server's nickname equals the given one, then returns the profile fetched
        // on that last poll.
        waitFor("the profile on the server", new Callable<Boolean>() {
            public Boolean call() {
                profile[0] = ownProfile();
                return profile[0].has("nickname") && nickname.equals(profile[0].get("nickname").getAsString());
            }
        });
        return profile[0];
    }

    private JsonObject ownProfile() {
        // Each call asks FlipsApi for the profile with a null id and true as the flag, and returns
        // the reply's "profile" object.
        return flipsCall(new FlipsCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                FlipsApi.getInstance(app).getProfileById(null, true, callback);
            }
        }).getAsJsonObject("profile");
    }

    /** The row of the screen's list that shows the text (as a value or a field's label). */
    private View row(Fragment screen, final String text) {
        // Looks in the screen's list RecyclerView.
        return row((RecyclerView) screen.getView().findViewById(R.id.list), text);
    }

}
