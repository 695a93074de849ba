/*
 * Stand-in for Apache Cordova's ConfigXmlParser (org.apache.cordova:framework, not on Maven
 * Central): reads the app's res/xml/config.xml, its <feature> plugins and <preference> values.
 */
package org.apache.cordova;

import android.content.Context;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigXmlParser {

    private CordovaPreferences prefs = new CordovaPreferences();
    private ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public void parse(Context action) {
        int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
        if (id == 0) {
            Log.e("ConfigXmlParser", "res/xml/config.xml is missing!");
            return;
        }
        parse(action.getResources().getXml(id));
    }

    /**
     * A <feature name="S"> holds <param name="android-package" value="class"/> and optionally
     * <param name="onload" value="true"/>.
     */
    public void parse(XmlPullParser xml) {
        String service = null;
        String pluginClass = null;
        boolean onload = false;
        try {
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xml.getName();
                    if (name.equals("feature")) {
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                        onload = false;
                    } else if (service != null && name.equals("param")) {
                        String paramName = xml.getAttributeValue(null, "name");
                        // Only android-package names the class here. Cordova's parser also takes a
                        // param named package, and one named service that renames the feature.
                        if (paramName.equals("android-package")) {
                            pluginClass = xml.getAttributeValue(null, "value");
                        } else if (paramName.equals("onload")) {
                            onload = "true".equals(xml.getAttributeValue(null, "value"));
                        }
                    } else if (name.equals("preference")) {
                        prefs.set(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                    }
                } else if (eventType == XmlPullParser.END_TAG && xml.getName().equals("feature")) {
                    if (pluginClass != null) {
                        pluginEntries.add(new PluginEntry(service, pluginClass, onload));
                    }
                    service = null;
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            // Errors in the XML throw here. Cordova's parser prints the stack trace and keeps what
            // it has read so far.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
