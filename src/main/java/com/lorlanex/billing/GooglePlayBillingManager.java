/*
 * Connects the static billing entry points to the Google Play Billing Library for one in-app
 * product. Each request goes through executeServiceRequest, which runs it at once when the client
 * is marked connected and otherwise connects first and runs it after a successful setup. The
 * license check and the purchase-update listener use the same matching rule: a purchased item
 * whose SKU list contains the product is acknowledged if needed and reported through
 * registrationChanged. Cancelling consumes the owned purchase and then reruns the license check,
 * so the native side hears the new state.
 */
package com.lorlanex.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GooglePlayBillingManager extends AbstractBillingManager implements PurchasesUpdatedListener
{
    private final Activity activity;
    private final String product;
    private final String logTag;

    private BillingClient billingClient;
    /**
     * Set only by the setup callback on OK and cleared on disconnect. It starts false, so the
     * first request always opens a connection.
     */
    private boolean isServiceConnected;


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        Log.d(logTag, "onPurchasesUpdated() : " + billingResult.getResponseCode() );
        // The hh pattern is the 12-hour clock, so 13:05 logs as 01:05; the value is used for
        // logging only.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        boolean success = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            if(purchases != null)
            {
                for(Purchase purchase : purchases)
                {
                    Log.d(logTag, "Purchase : " + dateFormat.format(new Date(purchase.getPurchaseTime())) + " " + purchase.getPackageName() + " " + purchase.getOrderId() + " state:" + purchase.getPurchaseState());
                    // A pending purchase does not count; only the PURCHASED state with the product
                    // in its SKU list does.
                    if(purchase.getSkus().contains(product) && Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState())
                    {
                        // Acknowledgement runs asynchronously, and success is set without waiting
                        // for its outcome.
                        if(!purchase.isAcknowledged()){
                            acknowledge(purchase);
                        }
                        success = true;
                        // Stops at the first match, so later purchases are neither logged nor
                        // checked.
                        break;
                    }
                }
            }
            else
            {
                Log.d(logTag, "purchases is null!");
            }
            Log.d(logTag, "Active purchase " + (success ? "is " : "is NOT ") + "found!");
            // An OK result with a null list reports false.
            registrationChanged(success);
        }
    }

    public GooglePlayBillingManager(Activity activity, String product, String tag)
    {
        this.activity = activity;
        this.product = product;
        this.logTag = tag;
        // Registering this object as the listener sends purchase-flow results to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        Log.d(tag,"Billing client is created");
    }

    /**
     * executeOnSuccess runs only when setup returns OK; on any other code the request is dropped
     * after a log line.
     */
    private void startServiceConnection(final Runnable executeOnSuccess)
    {
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(logTag, "onBillingSetupFinished() : " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess!= null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(logTag, "onBillingServiceDisconnected()");
                // Nothing reconnects here; the next request sees false and reconnects through
                // executeServiceRequest.
                isServiceConnected = false;

            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Consuming removes ownership so the product can be bought again. The follow-up license check
     * runs whatever the consume result code is.
     */
    private void consume(Purchase purchase) {

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(logTag, "onConsumeResponse() : " + billingResult.getResponseCode());
                checkLicenseInternal();
            }
        };
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(consumeParams,listener);
    }

    /**
     * The result is only logged. While isAcknowledged stays false, the next license check or
     * purchase update tries again.
     */
    private void acknowledge(Purchase purchase){

        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        AcknowledgePurchaseResponseListener acknowledgeResponseListener = new AcknowledgePurchaseResponseListener()
        {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.d(logTag, "onAcknowledgePurchaseResponse() : " + billingResult.getResponseCode());

            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResponseListener);
    }

    @Override
    protected void checkLicenseInternal() {

        // Queries owned in-app purchases and reports the outcome the same way onPurchasesUpdated
        // does.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                    Log.d(logTag, "queryPurchasesAsync() : " + billingResult.getResponseCode());
                    boolean success = false;
                    // Unlike onPurchasesUpdated, a non-OK result still reports false to native
                    // code.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        for(Purchase purchase : purchases) {
                            Log.d(logTag, "Purchase : " + dateFormat.format(new Date(purchase.getPurchaseTime())) + " " + purchase.getPackageName() + " " + purchase.getOrderId() + " state:" + purchase.getPurchaseState());
                            if(purchase.getSkus().contains(product) && Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                                if (!purchase.isAcknowledged()) {
                                    acknowledge(purchase);
                                }
                                success = true;
                                break;
                            }
                        }
                    }
                    Log.d(logTag, "Active purchase " + (success ? "is " : "is NOT ") + "found!");
                    registrationChanged(success);
                });
            }
        });
    }

    @Override
    protected void buyNowInternal() {
        // Fetches the product's SKU details and then launches the purchase flow. The purchase
        // result arrives later in onPurchasesUpdated, not here.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                final List<String> skuList = new ArrayList<>();
                skuList.add(product);
                final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                    Log.d(logTag, "onSkuDetailsResponse() : " + billingResult.getResponseCode());
                    // On an error or an empty details list, for example an unknown product id,
                    // nothing is launched and nothing is reported.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty())
                    {
                        // Only the product was requested, so entry 0 holds its details.
                        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();
                        billingClient.launchBillingFlow(activity, flowParams);
                    }
                });
            }
        });

    }

    @Override
    protected void cancelPurchaseInternal() {

        // Finds the owned purchase of the product and consumes it, which triggers a fresh license
        // check.
        executeServiceRequest(() -> {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
                Log.d(logTag, "queryPurchasesAsync() : " + billingResult.getResponseCode());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    for(Purchase purchase : purchases) {
                        if(purchase.getSkus().contains(product) && Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState()) {
                            // An unacknowledged purchase is left alone; the loop stops at the
                            // first match either way.
                            if (purchase.isAcknowledged()) {
                                consume(purchase);
                            }
                            break;
                        }
                    }
                }
            });
        });

    }
}
