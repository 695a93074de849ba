/*
 * Shows a text page chosen by the type number in its arguments, below a logo placed in the
 * activity's toolbar. onCreateView swaps the toolbar content for the logo and pushes the page
 * below the toolbar and logo. For type 1, it logs an analytics event, requests the privacy policy
 * page and renders the reply as HTML. getTitleResId maps the same type to a title, giving 0 for
 * any type other than 1.
 */
package com.cydeno.flipsi.ui.screen;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.network.requests.PageSpiceRequest;
import com.cydeno.flipsi.network.results.StringResponse;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;

import java.util.HashMap;
import java.util.Map;

public class TextScreenFragment extends BaseFragment {

    /**
     * The type is stored under type_key and read back by both onCreateView and getTitleResId.
     */
    public static TextScreenFragment newInstance(int type) {
        Bundle args = new Bundle(1);
        args.putInt("type_key", type);
        TextScreenFragment f = new TextScreenFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout baseToolbarContent = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
        // Removes whatever other screens left in the toolbar content before adding the logo.
        baseToolbarContent.removeAllViews();
        View logo = inflater.inflate(R.layout.logo, container, false);
        baseToolbarContent.addView(logo);

        View view = inflater.inflate(R.layout.activity_text, container, false);

        // The cast depends on the container being a FrameLayout, since inflating with a parent
        // gives the view that parent's layout params. The top margin is the sum of the toolbar and
        // logo heights; for example, 56 and 48 give 104.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        int toolbarMargin = KeyboardAwareScroller.measureHeight((View) getToolbar());
        lp.topMargin = KeyboardAwareScroller.measureHeight(logo) + toolbarMargin;

        Bundle args = getArguments();
        int paramType = args.getInt("type_key");
        final TextView textView = (TextView) view.findViewById(R.id.textView1);

        // Only type 1 loads anything; other types leave the text view as inflated.
        switch (paramType) {
            // privacy policy
            case 1: {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put("screen", "TextScreen");
                FlurryAgent.logEvent("Show Privacy Policy", eventParams);
                // The loading text shows until one of the callbacks replaces it.
                textView.setText(R.string.loading);
                ContentRepository.getInstance(getActivity()).
                        execute(new PageSpiceRequest(2, null), "policy", 86400000L, new RequestListener<StringResponse>() {

                            @Override
                            public void onRequestFailure(SpiceException spiceException) {
                                // On failure, the loading text is replaced by the no-connection
                                // message.
                                textView.setText(R.string.error_no_connect_server);
                            }

                            @Override
                            public void onRequestSuccess(StringResponse stringResponse) {
                                // The response string is parsed as HTML, so its markup shows as
                                // formatted text.
                                textView.setText(Html.fromHtml(stringResponse.getResponse()));
                            }
                        });
            }
            break;
        }

        return view;
    }

    @Override
    protected int getTitleResId() {
        // Stays 0 for any type other than 1.
        int res = 0;
        switch (getArguments().getInt("type_key")) {
            case 1:
                res = R.string.confidenc;
                break;
        }
        return res;
    }

    @Override
    protected boolean hasFab() {
        return false;
    }

    @Override
    protected boolean isOpaqueHeader() {
        return true;
    }

}
