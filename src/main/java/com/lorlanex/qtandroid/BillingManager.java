/*
 * Wraps the Play Billing client to track ownership of the single in-app product that
 * Util.getSkuKeyGoog() names, and to buy or consume it. Each public request goes through
 * executeServiceRequest, which runs it at once when connected or after a successful connection
 * otherwise. Purchase results arrive asynchronously in onPurchasesUpdated. Both it and
 * checkLicense scan purchases for that product in PURCHASED state, acknowledge it when needed, and
 * report the outcome to the listener. cancelPurchase consumes an acknowledged purchase, and the
 * consume callback re-runs checkLicense so the listener sees the new state.
 */
package com.lorlanex.qtandroid;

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
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

	/**
	 * Receives true when a purchased entry for the product is found, and false when none is found
	 * or the purchase flow cannot be started.
	 */
	public static interface BillingManagerListener {
		void purchaseStateChanged(boolean active);
	}

	private BillingClient billingClient;
	private final Activity activity;
	private final BillingManagerListener listener;
	/**
	 * Written only by the connection callbacks: false until setup succeeds and again after a
	 * disconnect, so the next request reconnects first.
	 */
	private boolean isServiceConnected;

	/**
	 * Registered through setListener in the constructor and fed by launchBillingFlow. Only an OK
	 * response reaches the listener; a cancelled flow or an error returns silently, so the
	 * listener keeps its previous state, while OK with null purchases reports false.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult,  List<Purchase> purchases) {
		boolean success = false;
		Log.d("chess", "onPurchasesUpdated() : " + billingResult.getResponseCode());
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ){
			if( purchases != null ) {
				for( Purchase purchase : purchases ) {
					Log.d("chess", "Purchase : " + df.format(new Date(purchase.getPurchaseTime())) + " " + purchase.getPackageName() + " " + purchase.getOrderId() + " state:" + purchase.getPurchaseState());
					// Only the PURCHASED state counts, so a pending purchase (allowed by
					// enablePendingPurchases) leaves success false; the first match ends the scan.
					if( purchase.getSkus().contains(Util.getSkuKeyGoog()) && Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState() ){
						success = true;
						// Acknowledgement runs asynchronously and success is reported without
						// waiting for its result.
						if( !purchase.isAcknowledged() ){
							acknowledge(purchase);
						}
						break;
					}
				}
			}
			else{
				Log.d("chess", "purchases is null!");
			}
			Log.d("chess", "Active purchase "+(success?"is ":"is NOT ")+"found!");
			listener.purchaseStateChanged(success);
		}
	}

	/**
	 * Only builds the client; the connection is deferred to the first request made through
	 * executeServiceRequest.
	 */
	public BillingManager(Activity activity, BillingManagerListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
		Log.d("chess", "Billing client is created");
	}

	/**
	 * executeOnSuccess runs only when setup returns OK; any other code drops the request without
	 * calling the listener.
	 */
	private void startServiceConnection(final Runnable executeOnSuccess) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(final BillingResult billingResult) {
				Log.d("chess", "onBillingSetupFinished() : " + billingResult.getResponseCode());
				if( billingResult.getResponseCode() ==BillingClient.BillingResponseCode.OK ){
					isServiceConnected = true;
					if( executeOnSuccess != null )
						executeOnSuccess.run();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d("chess", "onBillingServiceDisconnected()");
				isServiceConnected = false;
			}
		});
	}

	/**
	 * A request issued while a connection is still being set up starts another connection, because
	 * the flag is set only when setup finishes.
	 */
	private void executeServiceRequest(Runnable runnable) {
		if (isServiceConnected) {
			runnable.run();
		} else {
			startServiceConnection(runnable);
		}
	}

	/**
	 * Consuming removes ownership so the product can be bought again; checkLicense runs whatever
	 * the response code, so the listener gets the fresh state.
	 */
	private void consume(Purchase purchase){
		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				Log.d("chess", "onConsumeResponse() : " + billingResult.getResponseCode());
				checkLicense();
			}
		};
		ConsumeParams consumePar = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		billingClient.consumeAsync(consumePar, listener);
	}

	/**
	 * The acknowledgement result is only logged; a failure is not retried here, but a later
	 * checkLicense or purchase update acknowledges again.
	 */
	private void acknowledge(Purchase purchase){
		AcknowledgePurchaseParams ackPar = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
				Log.d("chess", "onAcknowledgePurchaseResponse() : " + billingResult.getResponseCode());
			}
		};
		billingClient.acknowledgePurchase(ackPar, listener);
	}

	/**
	 * queryPurchases is synchronous and reads the client's cached purchases for in-app products.
	 * Unlike onPurchasesUpdated, the listener is called even on a non-OK code, then with false.
	 */
	public void checkLicense() {
		executeServiceRequest(new Runnable() {
			public void run() {
				boolean success = false;
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
				Purchase.PurchasesResult res = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				Log.d("chess", "queryPurchases() : " + res.getResponseCode());
				if( res.getResponseCode() == BillingClient.BillingResponseCode.OK ){
					for( Purchase p : res.getPurchasesList() ){
						Log.d("chess", "Purchase : " + df.format(new Date(p.getPurchaseTime())) + " " + p.getPackageName() + " " + p.getOrderId() + " state:" + p.getPurchaseState());
						if( p.getSkus().contains(Util.getSkuKeyGoog()) && Purchase.PurchaseState.PURCHASED == p.getPurchaseState() ){
							success = true;
							if( !p.isAcknowledged() ){
								acknowledge(p);
							}
							break;
						}
					}
				}
				Log.d("chess", "Active purchase "+(success?"is ":"is NOT ")+"found!");
				listener.purchaseStateChanged(success);
			}
		});
	}

	/**
	 * SKU details are queried first because launchBillingFlow needs a SkuDetails object; only one
	 * SKU is requested, so element 0 is that product. The flow's outcome arrives in
	 * onPurchasesUpdated, not here.
	 */
	public void purchase() {
		executeServiceRequest(new Runnable() {
			public void run() {
				List<String> skuList = new ArrayList<>();
				skuList.add(Util.getSkuKeyGoog());
				SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
				builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
				SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
						Log.d("chess", "onSkuDetailsResponse() : " + billingResult.getResponseCode());
						if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !skuDetailsList.isEmpty() ){
							BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
							billingClient.launchBillingFlow(activity, params);
						}
						else{
							// Qualified with BillingManager.this because the local
							// SkuDetailsResponseListener named listener shadows the field.
							BillingManager.this.listener.purchaseStateChanged(false);
						}
					}
				};
				billingClient.querySkuDetailsAsync(builder.build(), listener);
			}
		});
	}

	/**
	 * Only an acknowledged matching purchase is consumed; an unacknowledged one still ends the
	 * loop without action, and no listener call is made unless consume runs.
	 */
	public void cancelPurchase() {
		executeServiceRequest(new Runnable() {
			public void run() {
				Purchase.PurchasesResult res = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
				Log.d("chess", "queryPurchases() : " + res.getResponseCode());
				if( res.getResponseCode() == BillingClient.BillingResponseCode.OK ){
					for( Purchase p : res.getPurchasesList() ){
						if( p.getSkus().contains(Util.getSkuKeyGoog()) && Purchase.PurchaseState.PURCHASED== p.getPurchaseState() ){
							if( p.isAcknowledged() )
								consume(p);
							break;
						}
					}
				}
			}
		});
	}
}
