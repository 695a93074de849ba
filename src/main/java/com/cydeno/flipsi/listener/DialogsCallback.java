/*
 * Single-method callback that receives a loaded list of Dialog objects.
 */
package com.cydeno.flipsi.listener;

import com.cydeno.flipsi.objects.Dialog;

import java.util.List;

public interface DialogsCallback {
    void onDialogsLoaded(List<Dialog> dialogs);
}
