/*
 * Receives progress updates as a current progress value and a size.
 */
package com.cydeno.robowebs.request.listener;

public interface ProgressListener {
    public void onProgress(int progress, int size);
}
