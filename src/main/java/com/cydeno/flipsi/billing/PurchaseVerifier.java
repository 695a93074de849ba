/*
 * Rejects a purchase whose signature or JSON is null or empty, logging the reason; otherwise it
 * returns the verdict of the FlipsApi singleton for the pair.
 */
package com.cydeno.flipsi.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;

public class PurchaseVerifier {

    public static boolean verifyPurchase(String sig, String json, Context context) {
        // Verification itself is delegated to the server
        if (TextUtils.isEmpty(sig) || TextUtils.isEmpty(json)) {
            Log.e("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }

        // The JSON is passed before the signature, which is the reverse of this method's parameter
        // order.
        return FlipsApi.getInstance(context).verifyPurchase(json, sig);
    }

}
