// Stand-in for the Google Play Billing Library 4.0 (not to be had here), with its store kept in BillingClient.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
