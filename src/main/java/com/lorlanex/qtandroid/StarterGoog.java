/*
 * Launch screen variant that opens MainActivityGoog instead of MainActivity once startup
 * completes.
 */
package com.lorlanex.qtandroid;

import android.content.Intent;

public class StarterGoog extends Starter {

	@Override
	protected void launchMainActivity() {
		Intent intent = new Intent(this, MainActivityGoog.class);
		startActivity(intent);
	}
}
