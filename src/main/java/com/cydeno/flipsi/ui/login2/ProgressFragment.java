/*
 * A full-screen waiting view whose title is a string resource id passed in through newInstance.
 * PhoneFragment swaps it into its container while login or download runs, and the id is kept in
 * the arguments so the title survives recreation.
 */
package com.cydeno.flipsi.ui.login2;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.R;
import com.squareup.leakcanary.RefWatcher;

public class ProgressFragment extends Fragment {

    /**
     * The title is stored as a resource id, not as text, so callers pass something like
     * R.string.download.
     */
    public static ProgressFragment newInstance(int resId) {
        ProgressFragment fragment = new ProgressFragment();
        Bundle args = new Bundle(1);
        args.putInt("title", resId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_progress, container, false);
        TextView title = (TextView) root.findViewById(R.id.tvTitle);

        Bundle args = getArguments();
        // setText(int) resolves the stored id as a string resource, so a missing key (read as 0)
        // or an invalid id causes a resource lookup failure.
        title.setText(args.getInt("title"));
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
