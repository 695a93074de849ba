/*
 * Callback interface that receives a single int, named position.
 */
package com.cydeno.flipsi.billing;

public interface IntCallback {
    void onValue(int position);
}
