// Stand-in for ImageChooser's ChooserType (com.kbeanie.imagechooser), which no registry serves.
package com.kbeanie.imagechooser.api;

/**
 * Kinds of choice; each is also the request code the picker is started with.
 */
public class ChooserType {
    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;
}
