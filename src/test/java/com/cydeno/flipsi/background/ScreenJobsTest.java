/*
 * Drives the main activity's screens under Robolectric: picking a chat background from the chooser
 * grid, toggling notification settings, opening the version history and the feedback form from the
 * about list, and validating that form. Each test starts from the activity opened by
 * openMainScreen with one account connected. It then swaps a fragment into R.id.container, either
 * by a direct transaction or through ScreenManager, and works the views of the fragment that is
 * shown. Results are checked where the app reads them back: AppPrefs for stored choices, the
 * shadowed WebView's loaded data, the next started activity's intent and the latest toast.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.screen.AboutFragment;
import com.cydeno.flipsi.ui.screen.ChooseBackgroundFragment;
import com.cydeno.flipsi.ui.screen.FeedbackFragment;
import com.cydeno.flipsi.ui.screen.HistoryFragment;
import com.cydeno.flipsi.ui.screen.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Backgrounds, settings and about on the main screen. */
public class ScreenJobsTest extends BackgroundTestBase {


    /**
     * Runs before each test; the account is connected before the activity opens, so the activity
     * starts with it in place, and idle runs before any test touches the views.
     */
    @Before
    public void openMainScreen() {
        connect(1, account(0, "100", "flipsi-anna"));
        main = openMainActivity();
        idle();
    }

    @Test
    public void aPickedBackgroundIsKeptForItsDialogOnly() throws Exception {
        // The image goes under packets/7/backgrounds/dunes in the files dir, so the chooser lists
        // it as the packet's background; mkdirs returns false when the folders already exist, so
        // the assertion also expects a fresh files dir.
        File image = new File(app.getFilesDir(), "packets/7/backgrounds/dunes/dunes.jpg");
        assertTrue(image.getParentFile().mkdirs());
        // An empty file is enough, since only the path is ever compared, never the image contents.
        new FileOutputStream(image).close();

        // as ChatFragment's "set background" opens it for its dialog
        main.getFragmentManager().beginTransaction().replace(R.id.container,
                ChooseBackgroundFragment.newInstance("3_42"), "BackgroundChooseFragment").addToBackStack(null).commit();
        // The chooser serves dialog id "3_42", and the tag given to the transaction is what the
        // last assertion looks up to show that the chooser closed itself after the pick.
        final ChooseBackgroundFragment chooser = (ChooseBackgroundFragment) shown(ChooseBackgroundFragment.class);
        final RecyclerView grid = (RecyclerView) chooser.getView().findViewById(R.id.list);
        waitFor("the packet's background listed", new Callable<Boolean>() {
            public Boolean call() {
                // RecyclerView makes its child views only during layout, and nothing lays it out
                // here, so each check measures and lays out a 480x800 grid by hand before counting
                // cells.
                grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                grid.layout(0, 0, 480, 800);
                // the plain choice, the three bundled ones and the packet's
                return grid.getChildCount() == 5;
            }
        });
        // the grid's first cell is the plain "no background" choice
        Field list = grid.getAdapter().getClass().getDeclaredField("backgrounds");
        // The adapter's private backgrounds field is read by reflection because the cells follow
        // the SortedList's order, not the order of the files; setAccessible must come before get
        // on a private field.
        list.setAccessible(true);
        SortedList<?> shown = (SortedList<?>) list.get(grid.getAdapter());
        // Steps through the sorted entries until one has the image's absolute path; that index is
        // also the child cell to click, which holds because all five cells are laid out.
        int cell = 0;
        while (!image.getAbsolutePath().equals(((Background) shown.get(cell)).getPath())) cell++;
        grid.getChildAt(cell).performClick();
        idle();

        // The pick is stored per dialog id: "3_42" gets the image path and folder type 2, while
        // the neighbouring id "3_43" still loads a background with a null path.
        Background chosen = AppPrefs.loadBackground("3_42", app);
        assertEquals(image.getAbsolutePath(), chosen.getPath());
        assertEquals(2, chosen.getFolderType());
        assertNull(AppPrefs.loadBackground("3_43", app).getPath());
        // No fragment under the chooser's tag means that picking also removed the chooser from the
        // container.
        assertNull(main.getFragmentManager().findFragmentByTag("BackgroundChooseFragment"));
    }

    @Test
    public void settingsChangedOnTheScreenAreWhatTheAppReads() {
        // ScreenManager switches the container to settings the way the app's navigation does;
        // before any click, notifications and vibration both read as on.
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.SETTINGS, main.getFragmentManager());
        SettingsFragment settings = (SettingsFragment) shown(SettingsFragment.class);
        assertTrue(AppPrefs.isMsgNotifEnabled(app));
        assertTrue(AppPrefs.isMsgVibroEnabled(app));

        // The clicks go through the list rows as a tap does, so each checkbox flips and stores its
        // value; reading the values back through AppPrefs shows that the screen writes the same
        // keys the app reads.
        clickPreference(settings, "pref_msg_notif");
        clickPreference(settings, "pref_msg_vibro");
        assertEquals(false, AppPrefs.isMsgNotifEnabled(app));
        assertEquals(false, AppPrefs.isMsgVibroEnabled(app));
        // Sound was not clicked and stays on, so each key is stored on its own.
        assertTrue(AppPrefs.isMsgSoundEnabled(app));
        // the details switch depends on notifications being on
        assertEquals(false, settings.findPreference("pref_msg_details").isEnabled());
    }

    @Test
    public void aboutShowsTheVersionHistoryAndSendsFeedbackByMail() {
        ScreenManager.getInstance().changeScreen(ScreenManager.ScreenType.ABOUT, main.getFragmentManager());
        ListView about = (ListView) shown(AboutFragment.class).getView().findViewById(R.id.lvAboutList);

        // Row 0 opens the version history; performItemClick with a null view still calls the
        // list's click listener with position 0 and id 0.
        about.performItemClick(null, 0, 0);
        WebView page = (WebView) shown(HistoryFragment.class).getView().findViewById(R.id.webView1);
        // The WebView shadow keeps the data last passed to loadDataWithBaseURL, so the test reads
        // the HTML the history screen built; if the check fails, the whole page is the failure
        // message.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>1.0</h1>") && html.contains("First version"));

        // popBackStackImmediate pops at once, so the about list is shown again, and its view is
        // looked up afresh, before row 1 is clicked to open the feedback form.
        main.getFragmentManager().popBackStackImmediate();
        about = (ListView) shown(AboutFragment.class).getView().findViewById(R.id.lvAboutList);
        about.performItemClick(null, 1, 1);
        View form = shown(FeedbackFragment.class).getView();
        ((EditText) form.findViewById(R.id.etName)).setText("Anna");
        ((EditText) form.findViewById(R.id.etEmail)).setText("anna@mail.example");
        ((EditText) form.findViewById(R.id.etFeedbackBody)).setText("Stickers look great");
        // the screen's floating button sends the form
        main.getFab().performClick();

        // The mail intent is not started directly but wrapped in ACTION_CHOOSER, so it is taken
        // out of EXTRA_INTENT before its fields are checked.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body is the feedback text, a blank line, then the name with the email address in
        // parentheses.
        assertEquals("Stickers look great\n\nAnna (anna@mail.example)", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("(Bug report)"));
    }

    @Test
    public void feedbackNeedsEveryFieldAndAValidAddress() {
        // The form goes straight into the container with no back stack entry, since this test only
        // covers validation.
        main.getFragmentManager().beginTransaction().replace(R.id.container, new FeedbackFragment()).commit();
        View form = shown(FeedbackFragment.class).getView();
        EditText email = (EditText) form.findViewById(R.id.etEmail);
        ((EditText) form.findViewById(R.id.etName)).setText("Anna");
        ((EditText) form.findViewById(R.id.etFeedbackBody)).setText("Hello");

        // The email field is still empty, so the send button shows the fill-all toast instead of
        // sending.
        form.findViewById(R.id.btnSendFeedback).performClick();
        assertEquals(app.getString(R.string.error_fill_all), ShadowToast.getTextOfLatestToast());

        // An address that ends at the at sign passes the fill check but fails the address check,
        // which is shown as the field's error, not as a toast.
        email.setText("anna@");
        form.findViewById(R.id.btnSendFeedback).performClick();
        assertEquals(app.getString(R.string.incorrect_email), String.valueOf(email.getError()));
        // No activity was started, so neither bad attempt sent any mail.
        assertNull(shadowOf(main).getNextStartedActivity());
    }


    /** Clicks the preference's row in the settings list, as a user taps it. */
    private void clickPreference(PreferenceFragment settings, String key) {
        // PreferenceFragment shows its preferences in android.R.id.list, and each adapter item is
        // the Preference object itself, so an identity check against findPreference finds the row.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.findPreference(key)) {
                // The row view comes from the adapter because the click path is handed the clicked
                // view; idle then lets the stored change reach its listeners before the caller
                // reads it back.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // A key with no row fails the test instead of skipping the click without notice.
        throw new AssertionError("no row for " + key);
    }
}
