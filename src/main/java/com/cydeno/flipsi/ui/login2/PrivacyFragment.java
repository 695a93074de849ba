/*
 * Displays privacy text that is passed in as an HTML string, rendered as styled text in a
 * TextView. The string travels in the fragment arguments, so it is still available when the system
 * recreates the fragment.
 */
package com.cydeno.flipsi.ui.login2;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.squareup.leakcanary.RefWatcher;

public class PrivacyFragment extends Fragment {

    /**
     * Creating the fragment through this method is what puts "privacy_text" into the arguments
     * that onCreateView reads.
     */
    public static PrivacyFragment newInstance(String html) {
        PrivacyFragment fragment = new PrivacyFragment();
        Bundle args = new Bundle(1);
        args.putString("privacy_text", html);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_privacy, container, false);
        TextView textView = (TextView) root.findViewById(R.id.tvText);
        // getArguments() is only non-null when the fragment was created through newInstance;
        // Html.fromHtml turns tags like <b> into styled spans.
        textView.setText(Html.fromHtml(getArguments().getString("privacy_text")));
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registers the destroyed fragment with LeakCanary when the application supplies a
        // watcher.
        RefWatcher refWatcher = FlipsApp.getRefWatcher(getActivity());
        if (refWatcher != null) refWatcher.watch(this);
    }
}
