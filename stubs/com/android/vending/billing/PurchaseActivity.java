// Stand-in for Google Play's purchase screen (opened by the buy intent of the stand-in
// InAppBillingService; Google Play billing is not served by any registry). It shows nothing and
// returns at once: cancelled (RESULT_CANCELED, response USER_CANCELED) unless a test called
// InAppBillingService.approveNextPurchase, in which case it returns the completed purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    static final String EXTRA_PACKAGE_NAME = "com.android.vending.billing.package_name";
    static final String EXTRA_SKU = "com.android.vending.billing.sku";
    static final String EXTRA_DEVELOPER_PAYLOAD = "com.android.vending.billing.developer_payload";

    /**
     * Google Play's purchase screen waits for the user to act; this one sets no content view and
     * finishes inside onCreate, so the result comes back with no user step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String[] purchase = InAppBillingService.completePurchase(intent.getStringExtra(EXTRA_PACKAGE_NAME),
                intent.getStringExtra(EXTRA_SKU), intent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
        Intent data = new Intent();
        if (purchase != null) {
            data.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
            data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            setResult(RESULT_OK, data);
        } else {
            data.putExtra("RESPONSE_CODE", InAppBillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, data);
        }
        finish();
    }
}
