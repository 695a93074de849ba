/*
 * Holds the external storage root path, read when the object is created, and a list of
 * string-to-string maps that starts empty.
 */
package com.cydeno.flipsi.ui.audioplayer;

import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

public class AudioFileList {
	
	// External storage path
    final String storageRoot = Environment.getExternalStorageDirectory().getPath();
    
    private ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
}
