// Stand-in for ChangeLogDialog (com.inscription), which no registry serves.
package com.inscription;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Renders the app's change list, the XML resource R.xml.changelog of the context's package, as an
 * HTML page with the given style sheet. The resource looks like
 * <pre>
 * &lt;changelog&gt;
 *     &lt;changelogversion versionName="1.1" changeDate="Mar 1, 2016" summary="..."&gt;
 *         &lt;changelogtext&gt;One change&lt;/changelogtext&gt;
 *     &lt;/changelogversion&gt;
 * &lt;/changelog&gt;
 * </pre>
 * Each version becomes an h1 with the version name, a "date" and a "summary" span (when given)
 * and a list of its changes.
 */
public class ChangeLogDialog {
    private final Context context;
    private String style = "";

    public ChangeLogDialog(Context context) {
        this.context = context;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getHTML() {
        StringBuilder html = new StringBuilder("<html><head><style type=\"text/css\">")
                .append(style).append("</style></head><body>");
        int resId = context.getResources().getIdentifier("changelog", "xml", context.getPackageName());
        if (resId != 0) {
            XmlResourceParser parser = context.getResources().getXml(resId);
            try {
                appendVersions(parser, html);
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            } finally {
                parser.close();
            }
        }
        return html.append("</body></html>").toString();
    }

    private static void appendVersions(XmlResourceParser parser, StringBuilder html)
            throws XmlPullParserException, IOException {
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "changelogversion".equals(parser.getName())) {
                html.append("<h1>").append(encode(parser.getAttributeValue(null, "versionName"))).append("</h1>");
                String date = parser.getAttributeValue(null, "changeDate");
                if (date != null) {
                    html.append("<span class=\"date\">").append(encode(date)).append("</span>");
                }
                String summary = parser.getAttributeValue(null, "summary");
                if (summary != null) {
                    html.append("<span class=\"summary\">").append(encode(summary)).append("</span>");
                }
                html.append("<ul>");
            } else if (event == XmlPullParser.START_TAG && "changelogtext".equals(parser.getName())) {
                html.append("<li>").append(encode(parser.nextText())).append("</li>");
            } else if (event == XmlPullParser.END_TAG && "changelogversion".equals(parser.getName())) {
                html.append("</ul>");
            }
        }
    }

    private static String encode(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text.trim());
    }
}
