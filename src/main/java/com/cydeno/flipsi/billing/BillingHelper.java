/*
 * Drives Google Play in-app billing for one-time products through its AIDL service. startSetup
 * must run first: it binds the service, and the connection callback stores the binder in service,
 * which every later call copies to a local and checks for null. The blocking work (inventory
 * query, consume, server verification) runs on new threads and posts its results to the
 * main-thread handler, where the disposed flag drops them. A purchase is a two-step handshake:
 * launchPurchaseFlow records the request code and listener, and the activity must pass its
 * onActivityResult arguments to handleActivityResult.
 */
package com.cydeno.flipsi.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.cydeno.flipsi.utils.LogUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over Google Play's billing service (API version 3, in-app products only).
 * Purchases are verified by the Flipsi server through PurchaseVerifier. Results of the async
 * operations are delivered on the main thread, and not at all once the helper is disposed.
 */
public class BillingHelper {

    // Google Play response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also reported when binding fails or the binder is null, and not only when Google Play
     * returns it.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // BillingHelper's own result codes
    private static final int BILLINGHELPER_VERIFICATION_FAILED = -1011;
    private static final int BILLINGHELPER_BAD_RESPONSE = -1012;
    private static final int BILLINGHELPER_REMOTE_EXCEPTION = -1013;
    private static final int BILLINGHELPER_SEND_INTENT_FAILED = -1014;
    private static final int BILLINGHELPER_USER_CANCELLED = -1015;
    private static final int BILLINGHELPER_UNKNOWN_PURCHASE_RESPONSE = -1016;
    private static final int BILLINGHELPER_MISSING_TOKEN = -1017;

    /**
     * Indexed directly by the Google Play response code, so the entry order must match codes 0 to
     * 8; HELPER_DESCRIPTIONS must likewise stay in step with -1011 down to -1017.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {"OK", "User Canceled", "Unknown", "Billing Unavailable",
            "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};
    /** From -1011 downwards. */
    private static final String[] HELPER_DESCRIPTIONS = {"Signature verification failed", "Bad response received",
            "Connection to the billing service failed", "Send intent failed", "User cancelled",
            "Unknown purchase response", "Missing token"};

    /**
     * Every AIDL call passes this version, and setup fails if Google Play does not support it for
     * in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Always the application context (see the constructor), so the binding and the service calls
     * hold no activity.
     */
    private Context context;
    /**
     * Results computed on worker threads are posted here, so their listeners run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    /**
     * Written by the connection callbacks and by dispose, and read from worker threads. Volatile
     * makes a new binder or a null visible to those threads, and readers copy it to a local so it
     * cannot turn null between the check and the call.
     */
    private volatile IInAppBillingService service;
    private ServiceConnection serviceConnection;
    private boolean bound;
    /**
     * Volatile because posted runnables and onServiceConnected read it to drop results once
     * dispose has run. It is never reset to false, so after dispose onServiceConnected ignores any
     * new connection.
     */
    private volatile boolean disposed;
    /**
     * Request code of the last launchPurchaseFlow; handleActivityResult claims only results that
     * carry this code.
     */
    private int requestCode;
    /**
     * Listener of the pending purchase; dispose clears it.
     */
    private PurchaseListener purchaseListener;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface ConsumeMultiListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    /**
     * Only the application context is kept, so a helper made from an activity does not hold on to
     * that activity.
     */
    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Opens the wallet dialog. The callback gets 1 when the balance was refilled, else 0; the
     * dialog's message is shown as a toast.
     */
    public static void startRefill(final Context context, final IntCallback callback) {
        WalletDialog walletDialog = new WalletDialog(context);
        walletDialog.setResultListener(new WalletDialog.ResultListener() {
            @Override
            public void onResult(boolean result, int balance, String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                callback.onValue(result ? 1 : 0);
            }
        });
        walletDialog.show();
    }

    static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESCRIPTIONS.length) {
            return RESPONSE_DESCRIPTIONS[code];
        }
        // Helper codes count down from -1011, so the index is their distance below it: -1013 gives
        // 2, "Connection to the billing service failed", and -1017 gives 6, "Missing token".
        int index = BILLINGHELPER_VERIFICATION_FAILED - code;
        if (index >= 0 && index < HELPER_DESCRIPTIONS.length) {
            return HELPER_DESCRIPTIONS[index];
        }
        // Codes in neither range, such as 9 or -1010, read as "9:Unknown" or "-1010:Unknown".
        return code + ":Unknown";
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            LogUtils.logDebug("BillingHelper " + message);
        }
    }

    /**
     * Binds to the billing service and checks that it supports in-app products.
     */
    public void startSetup(final SetupListener listener) {
        logDebug("Starting in-app billing setup.");
        // Android delivers these callbacks on the main thread, so onSetupFinished runs there once
        // the service connects.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Later calls then report "not connected" instead of using a dead binder; setup is
                // not repeated here.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If dispose ran before the connection arrived, the binder is ignored and the
                // listener is never called.
                if (disposed) return;
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Confirms that Google Play supports API version 3 for in-app items in this
                    // package; any non-zero code ends setup with that code.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(BILLINGHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The intent names the Play Store package because newer Android versions refuse to bind
        // implicit service intents.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Records whether dispose will need to call unbindService.
        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // When binding fails, the listener is called at once on the caller's thread, before
        // startSetup returns.
        if (!bound) {
            listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds from the billing service. Results still pending are dropped.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Set first, because every posted result and onServiceConnected checks it, so nothing
        // reaches a listener after this call.
        disposed = true;
        // Unbinding a connection that was never bound throws, hence the guard.
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Queries the owned purchases (each verified by the server) and, if asked, the details of the
     * owned SKUs and of moreSkus. The inventory is null when the query failed.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryListener listener) {
        // The AIDL calls block, so the query runs on a new thread started for each call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                final BillingResult result = queryInventory(querySkuDetails, moreSkus, inventory);
                // On failure the partly filled inventory is dropped and the listener gets null.
                final Inventory queriedInventory = result.isSuccess() ? inventory : null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            listener.onQueryInventoryFinished(result, queriedInventory);
                        }
                    }
                });
            }
        }).start();
    }

    private BillingResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inventory) {
        // Copied once so that a disconnect during the query cannot null it between the check and
        // the calls.
        IInAppBillingService billingService = service;
        if (billingService == null) {
            return new BillingResult(BILLINGHELPER_REMOTE_EXCEPTION, "Billing service is not connected.");
        }
        try {
            // Owned purchases are read first because their SKUs feed the details query; details
            // are skipped on failure or when they were not asked for.
            BillingResult result = queryPurchases(billingService, inventory);
            if (result.isFailure() || !querySkuDetails) {
                return result;
            }
            return querySkuDetails(billingService, inventory, moreSkus);
        } catch (RemoteException e) {
            return new BillingResult(BILLINGHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new BillingResult(BILLINGHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    private BillingResult queryPurchases(IInAppBillingService billingService, Inventory inventory)
            throws RemoteException, JSONException {
        boolean verificationFailed = false;
        // Null on the first call asks for the first page; each response may carry a token for the
        // next page.
        String continueToken = null;
        do {
            Bundle ownedItems = billingService.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new BillingResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null) {
                return new BillingResult(BILLINGHELPER_BAD_RESPONSE,
                        "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            // Purchases are paired with signatures by position. Each one is checked with
            // PurchaseVerifier on this worker thread; a failed one is logged and left out, and the
            // remaining purchases and pages are still read.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
                if (PurchaseVerifier.verifyPurchase(purchase.getSignature(), purchase.getOriginalJson(), context)) {
                    logDebug("Sku is owned: " + purchase.getSku());
                    inventory.addPurchase(purchase);
                } else {
                    LogUtils.logError("BillingHelper Purchase signature verification FAILED for sku " + purchase.getSku());
                    verificationFailed = true;
                }
            }
            // The loop stops when no token, or an empty one, comes back.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // One failed verification fails the whole query, even though the verified purchases were
        // added; queryInventoryAsync then hands out no inventory.
        if (verificationFailed) {
            return new BillingResult(BILLINGHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
        }
        return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private BillingResult querySkuDetails(IInAppBillingService billingService, Inventory inventory, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Owned SKUs plus moreSkus, without duplicates: owned [a] and moreSkus [a, b] give [a, b].
        // moreSkus must not be null when details are asked for.
        ArrayList<String> skuList = new ArrayList<String>(inventory.getAllOwnedSkus());
        for (String sku : moreSkus) {
            if (!skuList.contains(sku)) {
                skuList.add(sku);
            }
        }
        // With nothing to look up, the service is not called and the query counts as a success
        // with no details.
        if (skuList.isEmpty()) {
            return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = billingService.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // A missing list is explained by the response code; an OK code with no list is treated as
        // a malformed answer.
        if (detailsList == null) {
            int response = getResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new BillingResult(response, "Error refreshing inventory (querying prices of items).");
            }
            return new BillingResult(BILLINGHELPER_BAD_RESPONSE,
                    "getSkuDetails() returned a bundle with neither an error nor a detail list.");
        }
        for (String json : detailsList) {
            // Each JSON entry becomes one SkuDetails, which Inventory stores under its product id.
            SkuDetails details = new SkuDetails(ITEM_TYPE_INAPP, json);
            logDebug("Got sku details: " + details);
            inventory.addSkuDetails(details);
        }
        return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts Google Play's purchase screen for an in-app product. Its result must be handed to
     * handleActivityResult, which reports to the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener) {
        logDebug("Constructing buy intent for " + sku);
        // Errors that occur before the purchase screen opens are reported at once on the caller's
        // thread, not through the handler.
        IInAppBillingService billingService = service;
        if (billingService == null) {
            listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_REMOTE_EXCEPTION,
                    "Billing service is not connected."), null);
            return;
        }
        try {
            // The last argument is the developer payload, sent empty.
            Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                LogUtils.logError("BillingHelper Unable to buy item, Error response: " + getResponseDesc(response));
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the screen starts so that handleActivityResult can match the result to
            // this flow and its listener.
            this.requestCode = requestCode;
            purchaseListener = listener;
            // The activity's onActivityResult receives the outcome and must forward it to
            // handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Handles the result of the purchase screen. A completed purchase is verified by the server
     * before the listener gets it. Returns false when the request code is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other code belong to the activity itself and are left untouched.
        if (requestCode != this.requestCode) {
            return false;
        }
        // Copied to a local so the verification thread keeps reporting to this listener even after
        // dispose clears the field.
        final PurchaseListener listener = purchaseListener;

        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing code counts as OK (see getResponseCodeFromBundle), so the activity's result
        // code decides between the branches below.
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // The purchase is parsed and verified only when both the activity and Google Play report
        // success.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            logDebug("Successful resultcode from purchase activity.");
            if (purchaseData == null || dataSignature == null) {
                listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            final Purchase purchase;
            try {
                purchase = new Purchase(purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // The server is asked off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A blocking server check; the listener sees the purchase only if it passes.
                    final boolean verified = PurchaseVerifier.verifyPurchase(purchase.getSignature(), purchase.getOriginalJson(), context);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (disposed) return;
                            if (verified) {
                                listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                            } else {
                                listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_VERIFICATION_FAILED,
                                        "Signature verification failed for sku " + purchase.getSku()), null);
                            }
                        }
                    });
                }
            }).start();
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen closed normally but Google Play reported an error, and that code is
            // passed on.
            listener.onPurchaseFinished(new BillingResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel is reported with the helper's own code, not with Google Play's code 1.
            listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(BILLINGHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        // consume blocks on the service, so it runs on its own thread and the result comes back
        // through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BillingResult result = consume(purchase);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The results are in the order of the purchases.
     */
    public void consumeMultiAsync(final List<Purchase> purchases, final ConsumeMultiListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<BillingResult> results = new ArrayList<BillingResult>();
                // Purchases are consumed one after another; a failure is recorded and the rest are
                // still tried, so the results line up index by index with the purchases.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed) {
                            listener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    private BillingResult consume(Purchase purchase) {
        IInAppBillingService billingService = service;
        if (billingService == null) {
            return new BillingResult(BILLINGHELPER_REMOTE_EXCEPTION, "Billing service is not connected.");
        }
        String token = purchase.getToken();
        String sku = purchase.getSku();
        // A purchase without a token cannot be consumed, so the service is not called.
        if (TextUtils.isEmpty(token)) {
            return new BillingResult(BILLINGHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
        }
        try {
            logDebug("Consuming sku: " + sku + ", token: " + token);
            // This call returns the Google Play response code directly rather than a bundle.
            int response = billingService.consumePurchase(API_VERSION, context.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + sku);
            }
            return new BillingResult(response, "Error consuming sku " + sku);
        } catch (RemoteException e) {
            return new BillingResult(BILLINGHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
        }
    }

    /**
     * A missing response code means OK. Google Play gives it as an Integer or a Long.
     */
    private static int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle, such as an intent with no extras, also counts as OK.
        Object code = bundle != null ? bundle.get(RESPONSE_CODE) : null;
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Casting to Number reads both types: a Long of 7 gives 7.
        return ((Number) code).intValue();
    }
}
