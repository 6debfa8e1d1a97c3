// Stand-in for the Google Play Billing Library 4.0 (not to be had here), with its store kept in BillingClient.
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
