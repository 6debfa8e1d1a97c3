// Stand-in for the Google Play Billing Library 4.0 (not to be had here), with its store kept in BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {

	public interface PurchaseState {
		int PURCHASED = 1;
		int PENDING = 2;
	}

	private static int count;

	private final String packageName;
	private final String orderId;
	private final String purchaseToken;
	private final ArrayList<String> skus;
	private final int purchaseState;
	private final long purchaseTime = System.currentTimeMillis();
	boolean acknowledged;

	/**
	 * Unlike the library's Purchase, which is built from the store's JSON and a signature, this
	 * stub takes its fields directly and numbers order id and token by a counter.
	 */
	public Purchase(String packageName, String sku, int purchaseState) {
		count++;
		this.packageName = packageName;
		this.orderId = "GPA." + count;
		this.purchaseToken = "token" + count;
		this.skus = new ArrayList<>(Collections.singletonList(sku));
		this.purchaseState = purchaseState;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public ArrayList<String> getSkus() {
		return skus;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchases;

		PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
			this.billingResult = billingResult;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}
