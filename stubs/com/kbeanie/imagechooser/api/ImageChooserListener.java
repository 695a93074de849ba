// Stand-in for ImageChooser's ImageChooserListener (com.kbeanie.imagechooser), which no registry serves.
package com.kbeanie.imagechooser.api;

/**
 * Gets the chosen image, or an error message. Both may be called off the UI thread.
 */
public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
