// Stand-in for the Google Play Billing Library 4.0 (not to be had here), with its store kept in BillingClient.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
	final List<String> skus;

	private SkuDetailsParams(List<String> skus) {
		this.skus = skus;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<String> skus;

		public Builder setSkusList(List<String> skus) {
			this.skus = skus;
			return this;
		}

		/**
		 * Type ignored here, unlike the library.
		 */
		public Builder setType(String skuType) {
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(skus);
		}
	}
}
