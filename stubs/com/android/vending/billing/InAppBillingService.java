// Stand-in for Google Play's in-app billing service (the service behind the action
// "com.android.vending.billing.InAppBillingService.BIND"; Google Play billing is not served by any
// registry). It answers "unpaid": nothing is owned, and the purchase screen it hands out
// (PurchaseActivity) comes back cancelled. Only a test's own calls change that: addProduct puts a
// product in the store's catalogue, approveNextPurchase lets the next purchase screen complete one
// purchase. A completed purchase is owned until it is consumed; its signature is
// "billing-stub:" followed by its purchase token (no key signs anything). The Flipsi server
// stand-in checks a purchase with isOwnedPurchase, as a server asks Google Play.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    static final String ITEM_TYPE_INAPP = "inapp";

    /** sku -> SKU details JSON */
    private static final Map<String, String> catalogue = new LinkedHashMap<>();
    /** purchase token -> {sku, purchase data JSON, signature} */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();
    private static int approvedPurchases;

    /**
     * Test call: the store offers this in-app product.
     */
    public static synchronized void addProduct(String sku, String title, String price) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", ITEM_TYPE_INAPP);
            details.put("title", title);
            details.put("price", price);
            details.put("description", title);
            // Google Play's SKU details also carry price_amount_micros and price_currency_code;
            // these details hold only the five fields set here.
            catalogue.put(sku, details.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Test call: the next purchase screen completes its purchase instead of coming back cancelled.
     */
    public static synchronized void approveNextPurchase() {
        approvedPurchases++;
    }

    /**
     * Test call: back to an empty store with nothing owned and nothing approved.
     */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        approvedPurchases = 0;
    }

    /**
     * Completes a purchase if a test approved one: returns {purchase data JSON, signature}, or null
     * when the purchase is not approved.
     */
    static synchronized String[] completePurchase(String packageName, String sku, String developerPayload) {
        if (approvedPurchases == 0) {
            return null;
        }
        approvedPurchases--;
        String token = UUID.randomUUID().toString();
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "stub." + token);
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
            String[] result = {purchase.toString(), "billing-stub:" + token};
            owned.put(token, new String[]{sku, result[0], result[1]});
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Google Play's answer to a server that checks a purchase: true when this purchase data and
     * signature are those of a completed purchase that is not consumed yet.
     */
    public static synchronized boolean isOwnedPurchase(String purchaseData, String signature) {
        for (String[] purchase : owned.values()) {
            if (purchase[1].equals(purchaseData) && purchase[2].equals(signature)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized boolean isOwned(String sku) {
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Google Play also answers 0 for "subs" where subscriptions are supported; this
                // stub answers 3 for every type but "inapp".
                return ITEM_TYPE_INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                synchronized (InAppBillingService.class) {
                    if (skus != null && ITEM_TYPE_INAPP.equals(type)) {
                        for (String sku : skus) {
                            if (catalogue.containsKey(sku)) {
                                details.add(catalogue.get(sku));
                            }
                        }
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle result = new Bundle();
                synchronized (InAppBillingService.class) {
                    if (!ITEM_TYPE_INAPP.equals(type) || !catalogue.containsKey(sku)) {
                        result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                        return result;
                    }
                    if (isOwned(sku)) {
                        result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                        return result;
                    }
                }
                Intent intent = new Intent(InAppBillingService.this, PurchaseActivity.class);
                intent.putExtra(PurchaseActivity.EXTRA_PACKAGE_NAME, packageName);
                intent.putExtra(PurchaseActivity.EXTRA_SKU, sku);
                intent.putExtra(PurchaseActivity.EXTRA_DEVELOPER_PAYLOAD, developerPayload);
                PendingIntent buyIntent = PendingIntent.getActivity(InAppBillingService.this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putParcelable("BUY_INTENT", buyIntent);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // continuationToken is ignored: every owned purchase comes back in one reply with
                // no INAPP_CONTINUATION_TOKEN, whereas Google Play can split a long list over
                // several calls. For "subs" the lists are always empty.
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> purchases = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (InAppBillingService.class) {
                    if (ITEM_TYPE_INAPP.equals(type)) {
                        for (String[] purchase : owned.values()) {
                            skus.add(purchase[0]);
                            purchases.add(purchase[1]);
                            signatures.add(purchase[2]);
                        }
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                synchronized (InAppBillingService.class) {
                    return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
                }
            }
        };
    }
}
