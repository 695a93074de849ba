/*
 * Lets the user pick an app language on a cyclic wheel built from two parallel resource arrays,
 * one of display names and one of language codes. The wheel starts at the device language, or else
 * "en", or else index 3. When a scroll ends, the code at the selected index is applied through
 * LocaleHelper, the two visible strings are reloaded and the host activity is told the new code.
 * The host must implement OnLangChangeListener, which is checked in onAttach. The Next button just
 * pops the back stack.
 */
package com.cydeno.flipsi.ui.login2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.LocaleHelper;
import com.squareup.leakcanary.RefWatcher;

import java.util.Locale;

public class LanguageFragment extends Fragment {

    /**
     * Parallel arrays: the wheel shows languageNames[i] and applies languageValues[i] for the same
     * index i, so both arrays need the same length.
     */
    private String[] languageNames;
    private String[] languageValues;

    private AbstractWheel wheel;
    private TextView titleText;
    private Button nextButton;
    private ImageView checkIcon;

    private OnLangChangeListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        // Loaded in onCreate because setupWheel, called from onCreateView, needs both arrays to
        // build the adapter and find the start index.
        languageNames = res.getStringArray(R.array.languageName);
        languageValues = res.getStringArray(R.array.languageVal);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.lang_dialog, container, false);

        wheel = (AbstractWheel) rootView.findViewById(R.id.langWheel);
        checkIcon = (ImageView) rootView.findViewById(R.id.ivCheck);
        titleText = (TextView) rootView.findViewById(R.id.tvChooseLang);
        nextButton = (Button) rootView.findViewById(R.id.btnNext);

        setupWheel();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    private void setupWheel() {
        // Cyclic with five visible rows, so scrolling past the last language wraps to the first.
        wheel.setCyclic(true);
        wheel.setVisibleItems(5);

        wheel.setViewAdapter(new LanguageAdapter(getActivity()));

        wheel.setCurrentItem(getDefaultLanguageIndex());

        wheel.addScrollingListener(new OnWheelScrollListener() {

            // The check mark is hidden when scrolling starts and shown again when it ends, where the language at the
            // current item is applied.
            public void onScrollingStarted(AbstractWheel wheel) {
                checkIcon.setVisibility(View.INVISIBLE);
            }

            public void onScrollingFinished(AbstractWheel wheel) {
                // A scroll can finish after the fragment has detached; then there is no activity
                // to apply the locale to and listener is already null.
                if (getActivity() != null) {
                    checkIcon.setVisibility(View.VISIBLE);
                    String lang = languageValues[LanguageFragment.this.wheel.getCurrentItem()];
                    LocaleHelper.setLocale(lang, getActivity(), false);
                    // Runs after setLocale so the two strings are looked up again by resource id
                    // and show in the language just chosen.
                    updateTexts();
                    listener.onLanguageChanged(lang);

                }
            }
        });
    }

    /**
     * Only these two views show translatable text here, so they are the only ones refreshed after
     * a language change.
     */
    protected void updateTexts() {
        titleText.setText(R.string.choose_language);
        nextButton.setText(R.string.next);
    }

    /**
     * Matching ignores case. For example, with device language "de", the index of "de" is returned
     * if it is listed; otherwise the index of "en"; if neither is listed, 3.
     */
    private int getDefaultLanguageIndex() {

        String lang = Locale.getDefault().getLanguage();

        for (int i = 0; i < languageValues.length; i++) {
            if (languageValues[i].equalsIgnoreCase(lang))
                return i;
        }

        for (int i = 0; i < languageValues.length; i++) {
            if (languageValues[i].equalsIgnoreCase("en"))
                return i;
        }

        // This fallback assumes the arrays hold at least four entries.
        return 3;
    }


    private class LanguageAdapter extends AbstractWheelTextAdapter {

        protected LanguageAdapter(Context context) {
            // Item layout lang_item is inflated per row, and the text is put into its tvLang view,
            // set by id just below.
            super(context, R.layout.lang_item, 0);
            setItemTextResource(R.id.tvLang);
        }

        @Override
        public int getItemsCount() {
            return languageNames.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return languageNames[index];
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnLangChangeListener, or attaching fails with a
            // ClassCastException that names the activity.
            listener = (OnLangChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLangChangeListener");
        }
    }


    @Override
    public void onDetach() {
        // Cleared so a late scroll callback cannot reach a detached activity; onScrollingFinished
        // checks getActivity() first.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The leak watcher is used only when the application provides one; otherwise this step is
        // skipped.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null)
            refWatcher.watch(this);
    }

    public interface OnLangChangeListener {

        void onLanguageChanged(String language);
    }


}
