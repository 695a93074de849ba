/*
 * Shows the app's preference screen, backed by the private preferences file flips_pref, inside
 * MainActivity's layout. onCreate points the preference manager at that file and takes the toolbar
 * and floating button from the activity. onViewCreated then builds the preferences and registers
 * this fragment as the change listener, which onDetach removes. A change to a list preference
 * refreshes its summary, and a language change also applies the new locale and rebuilds the whole
 * screen. The background entry opens a chooser fragment and uses the stored main background as its
 * icon.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;
import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.FeedbackManager;
import com.cydeno.flipsi.data.LocaleHelper;
import com.cydeno.flipsi.objects.Background;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.custom.IconPreference;
import com.cydeno.flipsi.ui.news.ToolbarStyler;
import com.cydeno.flipsi.utils.AppUtils;
import com.cydeno.flipsi.utils.ImageUtils;

import java.io.IOException;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in setupPreferences; onDetach uses it to remove the listener.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Taken from MainActivity in onCreate. refreshToolbar styles it on each resume.
     */
    private FloatingActionButton actionButton;
    /**
     * Taken from MainActivity in onCreate. refreshToolbar and updateToolbarTitle rely on it being
     * set.
     */
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings, container, false);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FlurryAgent.logEvent("SettingsScreen show");

        PreferenceManager pm = getPreferenceManager();
        // Must come before addPreferencesFromResource, so the screen reads and writes flips_pref
        // instead of the default preferences file.
        pm.setSharedPreferencesName("flips_pref");
        pm.setSharedPreferencesMode(PreferenceActivity.MODE_PRIVATE);


        if (getActivity() != null) {
            //update ui
            MainActivity activity = (MainActivity) getActivity();
            actionButton = activity.getFab();
            toolbar = activity.getToolbar();

            activity.setToolbarProgress(1.0F);

            // StoreFragment and TextScreenFragment put their own views into toolbar_content.
            // Clearing it here leaves the toolbar with only the settings title.
            LinearLayout baseToolbarContent = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
            if (baseToolbarContent != null)
                baseToolbarContent.removeAllViews();
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPreferences();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in setupPreferences.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    private void setupPreferences() {
        // Also runs after a language change. The old entries are removed first, because
        // addPreferencesFromResource adds to the existing screen and would otherwise produce a
        // second copy of settings.xml.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }

        addPreferencesFromResource(R.xml.settings);
        final PreferenceScreen screen = getPreferenceScreen();

        sharedPreferences = screen.getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        // Only the language entry gets its summary here. The other list summaries are filled in
        // when their value changes.
        String[] list = {"pref_language"};
        for (int i = 0; i < list.length; i++) {
            ListPreference listPref = (ListPreference) screen.findPreference(list[i]);
            // getEntry is the label of the stored value, so the summary shows, for example, the
            // chosen language's display name.
            listPref.setSummary(listPref.getEntry());
        }

        setupBackgroundPreference();

        Preference preference = findPreference("pref_share_app");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent sendIntent = AppUtils.createShareIntent(getActivity().getApplicationContext());
                startActivity(sendIntent);
                // Returning false reports the click as not handled.
                return false;
            }
        });
    }

    private void setupBackgroundPreference() {
        IconPreference preference = (IconPreference) findPreference("bg_pref");
        final Preference.OnPreferenceClickListener listenerPreference = new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                FragmentManager f = getFragmentManager();
                // The key main picks the main background, the same key that loadBackground reads
                // in setupBackgroundPreference.
                final Fragment fragment = ChooseBackgroundFragment.newInstance("main");


                // commitAllowingStateLoss lets the switch happen even after the state has been
                // saved, accepting that it may be lost on restore.
                f.beginTransaction().replace(R.id.container, fragment, "BackgroundChooseFragment").addToBackStack(null).commitAllowingStateLoss();

                return true;
            }
        };
        preference.setOnPreferenceClickListener(listenerPreference);
        Background bg = AppPrefs.loadBackground("main", getActivity());
        // With no stored background, the icon is left untouched.
        if (bg != null) {
            applyBackgroundIcon(bg, preference);
        }

    }

    /**
     * Sizes the bitmap to the icon view, falling back to 150 by 150 when the view is missing or
     * not yet laid out. For example, a width of 0 before layout gives a 150x150 bitmap.
     */
    private void applyBackgroundIcon(Background bg, IconPreference preference) {
        int width = 0;
        int height = 0;
        ImageView iconView = preference.getIconView();
        if (iconView != null) {
            width = iconView.getWidth();
            height = iconView.getHeight();
        }
        if (width == 0 || height == 0) {
            width = height = 150;
        }
        try {
            Bitmap bmp;
            // Folder type 1 loads from the app's assets, types 2 and 3 load from a file path, and
            // any other value draws a solid bitmap in the default chat colour.
            switch (bg.getFolderType()) {
                case 1:
                    bmp = ImageUtils.loadAssetBitmap(getActivity(), bg.getPath(), width, height);
                    break;
                case 2:
                case 3:
                    bmp = ImageUtils.loadFileBitmap(bg.getPath(), width, height);
                    break;
                default:
                    bmp = ImageUtils.createSolidBitmap(getResources().getColor(R.color.chat_default_bg), width, height);
            }
            preference.setIconBitmap(bmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A key with no preference on the screen gives null, which matches neither instanceof
        // branch and so is ignored.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // The theme, text size and message notification lists only refresh their summary here.
            if (key.equals("pref_themes")) {
                preference.setSummary(listPreference.getEntry());
            } else if (key.equals("pref_text_size")) {
                preference.setSummary(listPreference.getEntry());
            } else if (key.equals("pref_language")) {
                preference.setSummary(listPreference.getEntry());

                // Applies the chosen value as the locale, then rebuilds the screen so its titles
                // reload in the new language. setupPreferences registers this listener again on
                // the same preferences.
                LocaleHelper.setLocale(listPreference.getValue(), listPreference.getContext().getApplicationContext(), true);
                setupPreferences();
                updateToolbarTitle();
            } else if (key.equals("pref_msg_notif")) {
                preference.setSummary(listPreference.getEntry());
            }

        } else if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference cb = (CheckBoxPreference) preference;

            if (key.equals("pref_msg_sound")) {
                // Sounds are loaded only when the option is switched on. Unchecking it does
                // nothing here.
                if (cb.isChecked())
                    FeedbackManager.initSounds(getActivity().getApplicationContext());
            }
        }
    }

    private void updateToolbarTitle() {
        toolbar.setTitle(R.string.settings);
        ((MainActivity) getActivity()).closeDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar and button belong to MainActivity, so the settings title, the primary colour
        // and the button style are reapplied each time the fragment resumes.
        refreshToolbar();
    }

    protected void refreshToolbar() {
        toolbar.setTitle(R.string.settings);
        toolbar.setBackgroundColor(getResources().getColor(R.color.myPrimaryColor));
        ToolbarStyler.style(actionButton);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After destruction, the fragment is handed to the leak watcher when one exists.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null)
            refWatcher.watch(this);
    }
}
