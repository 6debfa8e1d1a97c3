/*
 * Connects the base activity's license, purchase and cancel hooks to a BillingManager created on
 * whichever hook runs first and reused afterwards, so its connection state persists across calls.
 * Purchase state changes are forwarded to registrationChanged, and rateAppInternal opens the app's
 * store listing through a market: URI.
 */
package com.lorlanex.qtandroid;

import android.content.Intent;
import android.net.Uri;

public class MainActivityGoog extends MainActivity implements BillingManager.BillingManagerListener {

	BillingManager bm = null;

	@Override
	protected void checkLicenseInternal() {
		if( bm == null )
			bm = new BillingManager(this, this);
		bm.checkLicense();
	}

	@Override
	protected void buyNowInternal() {
		if( bm == null )
			bm = new BillingManager(this, this);
		bm.purchase();
	}

	@Override
	protected void cancelPurchaseInternal() {
		if( bm == null )
			bm = new BillingManager(this, this);
		bm.cancelPurchase();
	}

	@Override
	protected void rateAppInternal(){
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=com.lorlanex.qtandroid"));
		startActivity(marketIntent);
	}

	@Override
	public void purchaseStateChanged(boolean active) {
		registrationChanged(active);
	}
}
