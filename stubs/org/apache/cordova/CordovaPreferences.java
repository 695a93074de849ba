/*
 * Stand-in for Apache Cordova's CordovaPreferences (org.apache.cordova:framework, not on Maven
 * Central): the <preference> values of config.xml.
 */
package org.apache.cordova;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CordovaPreferences {

    private final Map<String, String> prefs = new HashMap<String, String>();

    public void set(String name, String value) {
        prefs.put(name.toLowerCase(Locale.ENGLISH), value);
    }
}
