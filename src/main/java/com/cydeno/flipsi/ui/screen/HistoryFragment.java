/*
 * Shows the app's version history in a WebView. The toolbar content is replaced with the logo
 * view, the change log HTML is rendered on a white background, and the WebView's top margin is set
 * to the toolbar height plus the logo height so the text starts below both.
 */
package com.cydeno.flipsi.ui.screen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.inscription.ChangeLogDialog;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.ui.KeyboardAwareScroller;

public class HistoryFragment extends BaseFragment {

    public HistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything in the activity's toolbar_content is removed first, so only the logo is shown
        // there.
        LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.toolbar_content);
        linearLayout.removeAllViews();
        View logo = inflater.inflate(R.layout.logo, container, false);
        linearLayout.addView(logo);

        View view = inflater.inflate(R.layout.activity_history, container, false);

        FlurryAgent.logEvent("HistoryScreen show");

        ChangeLogDialog html = new ChangeLogDialog(getActivity());
        // The style sheet is applied to the HTML that getHTML produces, controlling heading, list,
        // summary and date formatting.
        html.setStyle("h1 { margin-left: 0px; font-size: 12pt; color: #000000;}" +
                "li { margin-left: 0px; font-size: 9pt; color: #000000;}" +
                "ul { padding-left: 30px; color: #000000;}" +
                ".summary { font-size: 9pt; color: #4a148c; display: block; clear: left; }" +
                ".date { font-size: 9pt; color: #cecdd0;  display: block; }");


        WebView myWebView = (WebView) view.findViewById(R.id.webView1);
        // A null base URL means the page has no origin for relative links; the content is decoded
        // as UTF-8.
        myWebView.loadDataWithBaseURL(null, html.getHTML(), "text/html", "utf-8", null);
        myWebView.setBackgroundColor(Color.WHITE);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) myWebView.getLayoutParams();
        // For example, a toolbar 56 px tall and a logo 48 px tall give a top margin of 104 px.
        params.topMargin = KeyboardAwareScroller.measureHeight((View) getToolbar()) + KeyboardAwareScroller.measureHeight(logo);

        return view;
    }

    @Override
    protected int getTitleResId() {
        return R.string.about_ver_history;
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
