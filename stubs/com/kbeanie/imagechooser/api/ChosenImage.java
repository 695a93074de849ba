// Stand-in for ImageChooser's ChosenImage (com.kbeanie.imagechooser), which no registry serves.
package com.kbeanie.imagechooser.api;

/**
 * The picked or captured image, as a file on the device.
 */
public class ChosenImage {
    private final String filePathOriginal;

    public ChosenImage(String filePathOriginal) {
        this.filePathOriginal = filePathOriginal;
    }

    public String getFilePathOriginal() {
        return filePathOriginal;
    }
}
