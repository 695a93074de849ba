/*
 * Shows a dialog that lists the coin products and buys the one the user checks, then credits the
 * balance through FlipsApi. Construction builds the views and starts BillingHelper setup. Once
 * setup succeeds, the coin SKUs are queried, any coin purchases still owned are consumed and
 * credited, and when none remain the titles and prices fill the list. Buying registers this object
 * with the hosting MainActivity under request code 1035 and launches the purchase flow. It then
 * consumes the bought item and sends its token to refillBalance, whose outcome dismisses the
 * dialog and reaches the ResultListener. Dismissal disposes the helper and nulls it, and each
 * BillingHelper callback checks for that null and stops.
 */
package com.cydeno.flipsi.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.listener.ActivityResultListener;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that implement wallet dialog
 */
public class WalletDialog implements ActivityResultListener{

    /**
     * SKU for in-app coins purchase.
     */
    private static final String[] COIN_SKUS = {"coins_1", "coins_2", "coins_3","coins_4"};

    private Dialog dialog;
    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Backing list of the adapter, holding product ids in the key order of skuDetailsMap; it stays
     * empty until populateSkus fills it, so getView never runs before that map exists.
     */
    private ArrayList<String> skuIds = new ArrayList<String>();
    private BillingHelper billingHelper;
    /**
     * The one checked box in the list, or null; its tag holds the SKU that the buy button
     * purchases.
     */
    private CheckBox selectedBox;
    private RelativeLayout progressLayout;
    private Context context;
    /**
     * Maps a product id to a two-element array of display title and price; the TreeMap keeps ids
     * sorted, so coins_1 is listed before coins_2.
     */
    private TreeMap<String, String[]> skuDetailsMap;
    private ResultListener resultListener;
    private ProgressBar progressBar;

    /**
     * Construct wallet dialog
     * @param context - activity context
     */
    public WalletDialog(Context context) {
        this.context = context;
        // Setup and the inventory query begin here, so products may already be loading before show
        // is called.
        initView();
    }

    /**
     * Show wallet dialog
     */
    public void show(){
        dialog.show();
    }

    private void initView() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wallet_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touching outside does not close the dialog; the cancel button or the end of a purchase
        // does.
        dialog.setCanceledOnTouchOutside(false);

        progressLayout= (RelativeLayout) dialog.findViewById(R.id.progressLay);
        listView  =(ListView)dialog.findViewById(R.id.lvList);
        final Button buyButton = (Button) dialog.findViewById(R.id.btnBuy);
        Button cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        // Buying stays disabled until a box is checked, so the click handler has a selected box
        // whose tag it can read.
        buyButton.setEnabled(false);

        // The adapter shares skuIds, so changes made to that list appear after
        // notifyDataSetChanged.
        adapter=new ArrayAdapter<String>(context, R.layout.wallet_item, skuIds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is ignored; each call inflates a new row with its own check box and
                // listener.
                View vv = LayoutInflater.from(context).inflate(R.layout.wallet_item, null);
                CheckBox cbBox= (CheckBox) vv.findViewById(android.R.id.checkbox);
                TextView textView= (TextView) vv.findViewById(R.id.tvPrice);
                String sku = skuIds.get(position);
                cbBox.setTag(sku);
                // Index 0 of the map entry is the trimmed title and index 1 is the price.
                cbBox.setText(skuDetailsMap.get(sku)[0]);
                textView.setText(skuDetailsMap.get(sku)[1]);
                cbBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            // Unchecking the previous box runs its listener at once, which clears
                            // selectedBox and disables the button; the next two lines then store
                            // the new box and enable buying again. For example, with coins_1
                            // checked, checking coins_2 leaves selectedBox on coins_2 and the
                            // button enabled.
                            if (selectedBox!=null){
                                selectedBox.setChecked(false);
                            }
                            selectedBox = (CheckBox) buttonView;
                            buyButton.setEnabled(true);
                        }
                        else{
                            // Unchecking the current box leaves no selection, and buying is
                            // disabled.
                            selectedBox =null;
                            buyButton.setEnabled(false);
                        }
                    }
                });
                return vv;
            }
        };

        // The progress bar sits as a list header while products load, and populateSkus removes it.
        progressBar = new ProgressBar(context);
        listView.addHeaderView(progressBar);
        listView.setAdapter(adapter);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing the progress overlay and disabling the button stop a second purchase
                // from starting while this one runs.
                progressLayout.setVisibility(View.VISIBLE);
                buyButton.setEnabled(false);
                startPurchase((String) selectedBox.getTag());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        billingHelper = new BillingHelper(context);
        billingHelper.enableDebugLogging(false);

        billingHelper.startSetup(new BillingHelper.SetupListener() {
                    @Override
                    public void onSetupFinished(BillingResult result) {
                        if (!result.isSuccess()) {
                            // Oh no, there was a problem.
                            LogUtils.log("WalletDialog. Problem setting up in-app billing: " + result);
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (billingHelper == null) return;
                        LogUtils.log("WalletDialog. Setup successful. Querying inventory.");

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        billingHelper.queryInventoryAsync(true,new ArrayList<String>(Arrays.asList(COIN_SKUS)), inventoryListener);
                    }
                });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtils.log("WalletDialog onDismiss1");
                // The null check makes a second dismissal harmless; after nulling, pending billing
                // callbacks see null and return.
                if (billingHelper != null) {
                    billingHelper.dispose();
                    billingHelper = null;
                }
            }
        });
    }

    /**
     * Called when the query inventory operation has finished
     */
    BillingHelper.QueryInventoryListener  inventoryListener= new BillingHelper.QueryInventoryListener () {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            LogUtils.log("WalletDialog. Query inventory finished.");
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                LogUtils.log("WalletDialog. Failed to query inventory: " + result);
                return;
            }

            LogUtils.log("WalletDialog. Query inventory was successful.");
            // Any coin purchases still owned are consumed before the list is shown
            ArrayList<Purchase> allPurchases = new ArrayList<Purchase>();
            // Each coin SKU is checked for an unconsumed purchase; for example, owning coins_2 and
            // coins_4 gives a list of two.
            for(int i=0; i<COIN_SKUS.length; i++) {
                Purchase coinPurchase = inventory.getPurchase(COIN_SKUS[i]);
                if (coinPurchase != null) {
                    allPurchases.add(coinPurchase);
                    LogUtils.log("WalletDialog. We have " + COIN_SKUS[i] + ". Consuming it.");
                }
            }
            // Owned purchases are consumed first, and the list is filled only after the re-query
            // in consumeMultiListener finds none left.
            if(allPurchases.size()>0){
                billingHelper.consumeMultiAsync(allPurchases, consumeMultiListener);
            } else {
                populateSkus(inventory);
            }

        }
    };

    /**
     * To be called when the inventory was queried.
     */
    protected void populateSkus(Inventory inventory) {
        // Rebuilds the map from scratch and skips SKUs without details, so the list can show fewer
        // than four items.
        skuIds.clear();
        skuDetailsMap = new TreeMap<String, String[]>();
        for(int x=0; x<COIN_SKUS.length; x++){
            SkuDetails skuDetails = inventory.getSkuDetails(COIN_SKUS[x]);
            if (skuDetails!=null){
                // The non-greedy pattern removes each parenthesized part; for example, "100 coins
                // (App)" becomes "100 coins " with its trailing space kept.
                String title = skuDetails.getTitle().replaceAll("\\(.*?\\)","");
                skuDetailsMap.put(skuDetails.getProductId(), new String[]{title, skuDetails.getPrice()});
            }
        }
        // Removing the header and nulling the bar leave the list showing only products.
        listView.removeHeaderView(progressBar);
        progressBar =null;
        skuIds.addAll(skuDetailsMap.keySet());
        adapter.notifyDataSetChanged();
    }

    /**
     * Credits each consumed purchase in order, reading purchases and results by the same index.
     */
    BillingHelper.ConsumeMultiListener consumeMultiListener = new BillingHelper.ConsumeMultiListener() {
        @Override
        public void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results) {
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // For example, results of success, failure with 8, success credit purchases 0 and 2
            // and then re-query; success followed by failure with 3 credits purchase 0 and stops
            // without re-querying, so the list is never filled.
            for(int i=0; i<results.size(); i++) {
                if(results.get(i).isSuccess()){
                    refillBalance(purchases.get(i));
                }
                else {
                    LogUtils.log("WalletDialog. Error while consuming: " + results.get(i));
                    // Only response code 8 lets the remaining results be processed
                    if (results.get(i).getResponse()!= 8) {
                        return;
                    }
                }
            }
            // The re-query leads back to inventoryListener, which fills the list once no coin
            // purchase remains owned.
            billingHelper.queryInventoryAsync(true, new ArrayList<String>(Arrays.asList(COIN_SKUS)), inventoryListener);
        }
    };

    BillingHelper.PurchaseListener purchaseListener =
            new BillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    LogUtils.log("WalletDialog Purchase finished: " + result + ", purchase: " + purchase);

                    // if we were disposed of in the meantime, quit.
                    if (billingHelper == null) {
                        dialog.dismiss();
                        return;
                    }
                    // Every failure closes the dialog, but only codes -1011, -1012 and -1013 reach
                    // resultListener; any other failure code ends with the log line alone.
                    if (result.isFailure()) {
                        dialog.dismiss();
                        if (result.getResponse() ==  -1012 ||
                                result.getResponse() ==  -1011 ){
                            resultListener.onResult(false, 0, result.getMessage());
                        } else if (result.getResponse()== -1013){
                            resultListener.onResult(false, 0, context.getString(R.string.connection_error));
                        }
                        LogUtils.log("WalletDialog Error purchasing: " + result);

                        return;
                    }
                    LogUtils.log("WalletDialog Purchase successful.");
                    // A bought coin item is consumed before it is credited, just as leftover
                    // purchases are in inventoryListener.
                    billingHelper.consumeAsync(purchase, consumeListener);

                }
            };

    /**
     * A successful consume leads to the refill request, while a failed one closes the dialog and
     * reports the error.
     */
    BillingHelper.ConsumeListener consumeListener =
            new BillingHelper.ConsumeListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                    LogUtils.log("WalletDialog Consumption finished. Purchase: " + purchase + ", result: " + result);
                    // if we were disposed of in the meantime, quit.
                    if (billingHelper == null) return;
                    if (result.isSuccess()) {
                        LogUtils.log("WalletDialog Consumption successful. Provisioning.");
                        refillBalance(purchase);
                    }
                    else {
                        dialog.dismiss();
                        // The failure text carries the BillingResult's string form on a second
                        // line.
                        resultListener.onResult(false, 0, context.getString(R.string.consumption_failed)+"\n"+result);
                        LogUtils.log("WalletDialog Error while consuming: " + result);
                    }
                }
            };

    /**
     * Sends the purchase token to FlipsApi and, when the response arrives, turns it into a success
     * flag, a balance and a message for resultListener.
     */
    protected void refillBalance(final Purchase purchase) {
        LogUtils.log("WalletDialog refillBalance " + purchase.getSku());

        FlipsApi.getInstance(context).refillBalance(purchase.getToken(), new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                boolean result = false;
                String message = context.getString(R.string.refill_failed);
                int balance = 0;
                try {
                    JSONObject jObj = new JSONObject(response);
                    // code is read as an int and compared in string form, so only 0 counts as
                    // success; any other code is appended to the failure text, so 5 gives the
                    // refill_failed text followed by 5.
                    String status = jObj.getInt("code")+"";
                    if (status.equals("0")) {
                        result = true;
                        // The balance arrives as a string, is parsed to an int, and is then
                        // formatted into the refill_success text.
                        balance = Integer.valueOf(jObj.getString("balance"));
                        message = String.format(context.getString(R.string.refill_success), balance);
                    }
                    else {
                        message = message + status;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not valid JSON or lacks the code key gets 92 appended in
                    // place of a code.
                    message = message +"92";
                }
                // The dialog closes on every response, whether the refill succeeded or not.
                dialog.dismiss();
                resultListener.onResult(result, balance, message);
            }
        });
    }

    /**
     * Set the wallet dialog result listener
     * @param resultListener - result listener for applying action after dialog dismiss
     */
    public void setResultListener(ResultListener resultListener) {
        // Must be set before any result arrives, since each report calls onResult without a null
        // check.
        this.resultListener = resultListener;
    }

    /**
     * Create wallet dialog result listener
     */
    public interface ResultListener{
        /**
         * Called after dialog being dismiss
         * @param result an indicator of the operation result
         * @param balance the current balance
         * @param message result message
         */
        void onResult(boolean result, int balance, String message);
    }

    /**
     * Start billing purchase
     * @param sku- product identifier
     */
    protected void startPurchase(final String sku) {
        // context must be a MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) context;
        // 1035 is the request code of the purchase flow
        activity.registerActivityResultListener(1035, this);
        // The listener is registered before the flow starts, so the activity result for request
        // code 1035 reaches onActivityResult.
        billingHelper.launchPurchaseFlow(activity, sku, 1035, purchaseListener);
    }

    /**
     * Unregisters request code 1035 whatever requestCode arrives, then passes the result to the
     * helper unless dismissal has already disposed it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log("WalletDialog onActivityResult1 "+resultCode);
        ((MainActivity)context).unregisterActivityResultListener(1035);
        // Pass on the activity result to the helper for handling
        if (billingHelper != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
