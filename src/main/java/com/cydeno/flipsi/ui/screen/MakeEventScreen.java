/*
 * Provides the event invitation form, where the user sets a date and time, a place, a reason and a
 * comment for a list of members passed in as arguments. The chosen date survives recreation as a
 * "cal" millisecond value, and the members list is stored too. A place chosen on another screen
 * arrives as a TabsAdapter fragment result read in onResumeFragment. That method also runs once,
 * on the first back-stack change after onActivityCreated. The back icon and the hardware back key
 * both pop the stack through TabsAdapter.
 */
package com.cydeno.flipsi.ui.screen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.core.NetworkMessenger;
import com.cydeno.flipsi.listener.FragmentLifecycleListener;
import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.adapter.TabsAdapter;
import com.cydeno.flipsi.util.DateFormatter;
import com.cydeno.flipsi.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MakeEventScreen extends Fragment implements FragmentManager.OnBackStackChangedListener,
        FragmentLifecycleListener {
    /**
     * Stays null until a date is restored or picked; until then the label shows the current time.
     */
    private Calendar selectedDate;
    private TextView dateTimeView;
    private EditText reasonEdit;
    private EditText commentEdit;
    private TextView placeView;
    /**
     * These three strings are filled only from the place result in onResumeFragment.
     */
    private String latitude;
    private String longitude;
    private String address;
    private ArrayList<User> members;
    private int sentCount;
    private ProgressDialog progressDialog;
    private View rootView;
    private Handler handler;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_make_event, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState != null) {
            // A value of 0 counts as "no date saved", because getLong returns 0 for a missing key.
            if (savedInstanceState.getLong("cal") != 0) {
                selectedDate = Calendar.getInstance();
                selectedDate.setTimeInMillis(savedInstanceState.getLong("cal"));
            }
            members = savedInstanceState.getParcelableArrayList("members");
        }
        final Bundle args = getArguments();
        // When arguments are present, their members list replaces the one restored from saved
        // state.
        if (args != null)
                members = args.getParcelableArrayList("members");
        handler = new Handler();
        final RelativeLayout when = (RelativeLayout) rootView.findViewById(R.id.rlWhen);
        final RelativeLayout where = (RelativeLayout) rootView.findViewById(R.id.rlWhere);
        dateTimeView = (TextView) rootView.findViewById(R.id.tvDateTime);
        placeView = (TextView) rootView.findViewById(R.id.tvPlaceName);
        reasonEdit = (EditText) rootView.findViewById(R.id.etPovod);
        commentEdit = (EditText) rootView.findViewById(R.id.etComments);
        final ImageView next = (ImageView) rootView.findViewById(R.id.ivNext);
        final ImageView back = (ImageView) rootView.findViewById(R.id.ivBack);
        final long stamp = selectedDate != null ? selectedDate.getTimeInMillis() : System.currentTimeMillis();
        dateTimeView.setText(DateFormatter.getInstance().format(new Date(stamp), getActivity()));
        when.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                pickDateTime();
            }
        });
        where.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                pickPlace();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendInvitations();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                TabsAdapter.popBackStack(getFragmentManager());
            }
        });
    }

    protected void sendInvitations() {
        sentCount = 0;
        // The dialog text starts as "sent 0 of N", where N is the member count.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.send_data_to_members), getString(R.string.sent) + " " + sentCount + " " + getString(R.string.of) + " " + members.size(), true);
        final String title = getString(R.string.meeting_in) + " " + placeView.getText().toString();
        final String body = getString(R.string.meeting_in) + " " + placeView.getText().toString() + "\n" + getString(R.string.adress) + ": " + address + "\n" + getString(R.string.when) + ": " + dateTimeView.getText().toString() + "\n" + getString(R.string.povod) + ": " + reasonEdit.getText().toString() + "\n" + getString(R.string.comment) + ": " + commentEdit.getText().toString();
        // Builds one Message per member, keyed by that member's uid, with the same title, body and
        // coordinates for all.
        for (final User member : members) {
            NetworkMessenger.getInstance(member.getNetworkId(), getActivity());
            final Message mess = new Message();
            mess.setDialogId(member.getUid());
            mess.setTitle(title);
            mess.setBody(body);
            mess.setLat(latitude);
            mess.setLon(longitude);
        }
        // The dialog closes as soon as the loop ends.
        progressDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The date is written only when it is set, which matches the 0 check on restore.
        if (selectedDate != null)
                outState.putLong("cal", selectedDate.getTimeInMillis());
        outState.putParcelableArrayList("members", members);
    }

    protected void pickPlace() {

    }

    /**
     * Opens a date slider dialog whose listener stores the chosen date and refreshes the label.
     * When no date is chosen yet, the current time becomes selectedDate before the dialog opens.
     */
    protected void pickDateTime() {
        final com.googlecode.android.widgets.DateSlider.a_2.a_3 listener = new com.googlecode.android.widgets.DateSlider.a_2.a_3() {
            @Override
            public void a(final com.googlecode.android.widgets.DateSlider.a_2 slider, final Calendar newDate) {
                // Round the minutes down to the slider's minute step
                newDate.set(Calendar.MINUTE, newDate.get(Calendar.MINUTE) / com.googlecode.android.widgets.DateSlider.a.b_2.b * com.googlecode.android.widgets.DateSlider.a.b_2.b);
                // The rounded Calendar is kept as is, so onSaveInstanceState saves the rounded
                // time.
                selectedDate = newDate;
                dateTimeView.setText(DateFormatter.getInstance().format(new Date(newDate.getTimeInMillis()), getActivity()));
            }
        };
        final Calendar curntTime = Calendar.getInstance();
        if (selectedDate == null)
                selectedDate = curntTime;
        final com.googlecode.android.widgets.DateSlider.b_2 dialog = new com.googlecode.android.widgets.DateSlider.b_2(getActivity(), listener, selectedDate, curntTime, null);
        dialog.show();
    }

    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {
        // An empty result leaves the place fields unchanged; otherwise the name, "adress", "lat"
        // and "lon" values fill the label and fields.
        final Bundle result = TabsAdapter.getFragmentResult(555);
        if (result != null) {
            Logger.log("MakeEventScreen onResumeFragment onFragmentResult ");
            final String name = result.getString("name");
            placeView.setText(name);
            address = result.getString("adress");
            latitude = result.getString("lat");
            longitude = result.getString("lon");
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be focusable in touch mode and hold focus, or its key listener never
        // receives the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Only ACTION_DOWN is handled, so the matching key-up does not pop a second time.
                // The listener then removes itself, so the view pops the stack at most once.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    TabsAdapter.popBackStack(getFragmentManager());
                    v.setOnKeyListener(null);
                    return true;
                }
                return false;
            }
        });
        rootView.requestFocus();
    }

    @Override
    public void onBackStackChanged() {
        // Unregisters on the first back-stack change, so onResumeFragment runs from here only
        // once.
        getFragmentManager().removeOnBackStackChangedListener(this);
        onResumeFragment();
    }

}
