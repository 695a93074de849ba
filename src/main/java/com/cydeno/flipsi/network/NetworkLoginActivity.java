/*
 * Runs a web login inside a WebView and hands the outcome back to the calling activity through
 * setResult and finish. onCreate clears the cache and cookies, wires the progress overlay, reads
 * the "scheme", "accId" and "url" extras, and loads the URL. It has two paths to a result.
 * LoginWebViewClient passes every starting page URL to handleRedirectUrl, which pulls the token,
 * user id and expiry out of a redirect with parseRedirectUrl and extractParam. When one fixed
 * authorization page finishes loading, it injects script that sends the page HTML to JsHtmlBridge,
 * which extracts a short code instead. Both paths echo scheme and accountId back so the caller can
 * tell which request finished.
 */
package com.cydeno.flipsi.network;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.utils.LogUtils;
import com.todddavies.components.progressbar.ProgressWheel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkLoginActivity extends Activity {

    /**
     * Read in onPageFinished to inject the HTML-extracting script, so onCreate must assign it
     * before any page loads.
     */
    WebView webView;
    private RelativeLayout progressBackground;
    private ProgressWheel progressWheel;

    /**
     * Copied from the launching intent and put unchanged into every result Intent this activity
     * sets.
     */
    private String scheme;
    private String accountId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vk_login);
        webView = (WebView) findViewById(R.id.vkontakteview);


        progressBackground = (RelativeLayout) findViewById(R.id.progressBgnd);
        progressWheel = (ProgressWheel) findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        // The name "HTMLOUT" must match the window.HTMLOUT.processHTML call injected in
        // onPageFinished, and JavaScript must be enabled for that call to run.
        webView.addJavascriptInterface(new JsHtmlBridge(), "HTMLOUT");

        webView.clearCache(true);
        webView.setWebViewClient(new LoginWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressWheel.setText(progress + "%");
                // Maps percent to degrees, multiplying before dividing so integer division keeps
                // precision: progress 50 gives 180, progress 1 gives 3, progress 100 gives 360.
                int angle = progress * 360 / 100;
                // Shows the overlay again whenever a new load reports less than 100 percent after
                // an earlier load had hidden it.
                if (angle < 360 && progressBackground.getVisibility() == View.GONE) {
                    progressBackground.setVisibility(View.VISIBLE);
                }

                // Only progress 0 gives an angle below 1. The wheel then spins with blank text
                // because there is no fraction to draw yet.
                if (angle < 1) {
                    progressWheel.setText(" ");
                    progressWheel.spin();
                } else {
                    progressWheel.setProgress(angle);
                }

                if (angle == 360) {
                    progressBackground.setVisibility(View.GONE);
                }

            }
        });

        // Setting a listener makes the overlay clickable, so it absorbs taps instead of letting
        // them reach views beneath it while a page loads.
        progressBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ignore
            }
        });

        // Removing all cookies before loading means the login page cannot reuse a session left
        // from an earlier run.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();


        scheme = getIntent().getStringExtra("scheme");
        accountId = getIntent().getStringExtra("accId");
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    class LoginWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Checking at page start catches the redirect that carries the token before that page
            // has to render.
            handleRedirectUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This is an exact string comparison, so the same page with any query string or
            // fragment does not trigger extraction.
            if (url.equals("https://api.login.yahoo.com/oauth/v2/request_auth")) {
                // The script wraps the html element's inner HTML in head tags and passes it as one
                // string to JsHtmlBridge.processHTML.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML" +
                        "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        }
    }

    /**
     * Any URL containing "access_token" ends the activity. If it also contains "error=", no result
     * is set, so the caller gets the default canceled result. If parsing throws, the catch runs
     * before finish, so the activity stays open.
     */
    private void handleRedirectUrl(String url) {
        try {
            if (url != null && url.contains("access_token")) {
                if (!url.contains("error=")) {
                    final String[] vars = parseRedirectUrl(url);
                    Intent result = new Intent();
                    result.putExtra("access_token", vars[0]);
                    result.putExtra("user_id", vars[1]);
                    // An absent expires_in gives null, and an empty one gives "". Integer.valueOf
                    // throws on both, and the catch below handles it.
                    result.putExtra("expires_in", Integer.valueOf(vars[2]));
                    result.putExtra("scheme", scheme);
                    result.putExtra("accId", accountId);
                    setResult(Activity.RESULT_OK, result);
                }
                finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns {token, userId, expiresIn}. For "...#access_token=abc&expires_in=86400&user_id=42"
     * the result is {"abc", "42", "86400"}. The token pattern needs a following "&", so a token
     * that is the last parameter is not found, and the method throws.
     */
    public static String[] parseRedirectUrl(String url) throws Exception {
        String access_token = extractParam(url, "access_token=(.*?)&");
        String user_id = extractParam(url, "user_id=(\\d*)");
        String expires_in = extractParam(url, "expires_in=(\\d*)");

        // user_id uses \d*, which can match an empty string. The length checks turn that case,
        // like a missing token, into an exception, while expires_in is returned unchecked.
        if (user_id == null || user_id.length() == 0 || access_token == null || access_token.length() == 0)
            throw new Exception("Failed to parse redirect url " + url);

        return new String[]{access_token, user_id, expires_in};
    }

    /**
     * Returns capture group 1 of the first match anywhere in the string, or null if nothing
     * matches. The regExp must contain at least one capture group.
     */
    public static String extractParam(String string, String regExp) {
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(string);
        if (!matcher.find())
            return null;
        return matcher.toMatchResult().group(1);
    }


    class JsHtmlBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            if (html != null) {
                // The lazy group captures the text of the first span with id shortCode and needs
                // at least one character.
                String regex = "<span id=\"shortCode\">(.+?)</span>";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(html);
                if (matcher.find()) {
                    Intent result = new Intent();
                    result.putExtra("code", matcher.group(1));
                    result.putExtra("scheme", scheme);
                    result.putExtra("accId", accountId);
                    setResult(Activity.RESULT_OK, result);
                    LogUtils.log("NetworkLoginActivity processHTML");
                }
                // Any non-null HTML closes the activity. Without a match no result is set, so the
                // caller sees a cancel.
                finish();
            }
        }
    }
}
