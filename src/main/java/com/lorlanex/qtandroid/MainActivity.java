/*
 * Main activity that creates the Google Play billing manager on startup and opens the app's store
 * listing when asked to rate.
 */
package com.lorlanex.qtandroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorlanex.billing.GooglePlayBillingManager;

public class MainActivity extends MainActivityBase
{
	/**
	 * Static, so one manager is built per process and reused when the activity is recreated; its
	 * constructor makes it the target of AbstractBillingManager's static calls.
	 */
	private static GooglePlayBillingManager bm;

	@Override
	public void onCreateHook(Bundle savedInstanceState) {
		super.onCreateHook(savedInstanceState);
		if (bm == null) {
			// The value from Util.getSkuKeyGoog() becomes the product id that every purchase check
			// matches.
			bm = new GooglePlayBillingManager(MainActivity.this, Util.getSkuKeyGoog(), "chess");
		}
	}

	@Override
	protected void rateAppInternal() {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse("market://details?id=com.lorlanex.qtandroid"));
		startActivity(marketIntent);
	}
}
