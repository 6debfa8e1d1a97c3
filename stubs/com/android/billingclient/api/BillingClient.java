// Stand-in for the Google Play Billing Library 4.0 and its store, Google Play, neither of which can be had here.
// The store keeps its purchases in memory and answers unpaid: no purchase is held at start and a billing flow
// ends as cancelled by the user. Only a test's own call adds to purchases or sets nextFlowPays.
// Calls answer at once, on the caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	public interface SkuType {
		String INAPP = "inapp";
	}

	// the store's purchases
	public static final List<Purchase> purchases = new ArrayList<>();
	// the next billing flow ends paid
	public static boolean nextFlowPays;

	private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);

	private final String packageName;
	private final PurchasesUpdatedListener listener;

	private BillingClient(String packageName, PurchasesUpdatedListener listener) {
		this.packageName = packageName;
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;

		private Builder(Context context) {
			this.context = context;
		}

		/**
		 * Ignored here; the library's build throws unless this is called.
		 */
		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context.getPackageName(), listener);
		}
	}

	/**
	 * Answers OK at once, unlike the library, which binds asynchronously.
	 */
	public void startConnection(BillingClientStateListener stateListener) {
		stateListener.onBillingSetupFinished(OK);
	}

	/**
	 * skuType is ignored here; the library filters by it.
	 */
	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(OK, new ArrayList<>(purchases));
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
		responseListener.onQueryPurchasesResponse(OK, new ArrayList<>(purchases));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
				purchase.acknowledged = true;
			}
		}
		responseListener.onAcknowledgePurchaseResponse(OK);
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		purchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
		responseListener.onConsumeResponse(OK, params.purchaseToken);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus) {
			details.add(new SkuDetails(sku));
		}
		responseListener.onSkuDetailsResponse(OK, details);
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (nextFlowPays) {
			nextFlowPays = false;
			Purchase purchase = new Purchase(packageName, params.skuDetails.sku, Purchase.PurchaseState.PURCHASED);
			purchases.add(purchase);
			listener.onPurchasesUpdated(OK, Collections.singletonList(purchase));
		} else {
			listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
		}
		return OK;
	}
}
