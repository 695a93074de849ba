/*
 * Callback shape that mirrors Activity.onActivityResult, so activity results can be passed on to
 * other objects.
 */
package com.cydeno.flipsi.listener;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
