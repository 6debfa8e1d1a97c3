/*
 * Robolectric tests that drive billing through AbstractBillingManager's static calls and
 * MainActivityBase's entry points against the in-memory BillingClient store, reading each
 * registrationChanged result and the object that reported it from QtSide's shadows. Each test
 * checks the order of registrations and what the store holds afterwards.
 */
package com.lorlanex.qtandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lorlanex.billing.AbstractBillingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import qtside.QtSide;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QtSide.ShadowAbstractBillingManager.class, QtSide.ShadowMainActivityBase.class})
public class MainActivityTest {

	@Before
	public void startMainActivityWithAnEmptyStore() {
		// These lists and the flag are static and outlive each test, so they are cleared before
		// the activity is built.
		QtSide.registrations.clear();
		QtSide.callers.clear();
		BillingClient.purchases.clear();
		BillingClient.nextFlowPays = false;
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void mainActivityMakesItsBillingManagerOnce() {
		AbstractBillingManager.checkLicense();
		// A second activity is built; the two false entries show that setup itself reports
		// nothing, and assertSame shows that both checks reported through one billing manager.
		Robolectric.buildActivity(MainActivity.class).setup();
		AbstractBillingManager.checkLicense();
		assertEquals(Arrays.asList(false, false), QtSide.registrations);
		assertSame(QtSide.callers.get(0), QtSide.callers.get(1));
	}

	@Test
	public void rateAppOpensTheStorePage() {
		for (Class<? extends MainActivity> activityClass : Arrays.asList(MainActivity.class, MainActivityGoog.class)) {
			MainActivity activity = Robolectric.buildActivity(activityClass).setup().get();
			// The activity is built just before this call because rateApp reaches whichever
			// activity was constructed last.
			MainActivityBase.rateApp();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("market://details?id=com.lorlanex.qtandroid", intent.getDataString());
		}
	}

	private Purchase addPurchase(String sku, int state) {
		Purchase purchase = new Purchase("com.lorlanex.qtandroid", sku, state);
		BillingClient.purchases.add(purchase);
		return purchase;
	}

	@Test
	public void checkLicenseFindsOnlyAPurchasedFullVersion() {
		AbstractBillingManager.checkLicense();
		// Traced: an empty store gives false, a pending full version plus another product gives
		// false, and only a purchased full version gives true and is acknowledged.
		addPurchase(Util.getSkuKeyGoog(), Purchase.PurchaseState.PENDING);
		addPurchase("another_product", Purchase.PurchaseState.PURCHASED);
		AbstractBillingManager.checkLicense();
		Purchase full = addPurchase(Util.getSkuKeyGoog(), Purchase.PurchaseState.PURCHASED);
		AbstractBillingManager.checkLicense();
		assertEquals(Arrays.asList(false, false, true), QtSide.registrations);
		assertTrue(full.isAcknowledged());
	}

	@Test
	public void buyNowRegistersOnlyAPaidFlow() {
		AbstractBillingManager.buyNow();
		assertEquals(Collections.emptyList(), QtSide.registrations);
		assertEquals(Collections.emptyList(), BillingClient.purchases);
		// Unless nextFlowPays is set, the store's flow ends cancelled, so the first buyNow adds
		// nothing; the paid one stores one full-version purchase and reports true.
		BillingClient.nextFlowPays = true;
		AbstractBillingManager.buyNow();
		assertEquals(Collections.singletonList(true), QtSide.registrations);
		assertEquals(Collections.singletonList(Util.getSkuKeyGoog()), BillingClient.purchases.get(0).getSkus());
	}

	@Test
	public void cancelPurchaseConsumesTheFullVersion() {
		addPurchase(Util.getSkuKeyGoog(), Purchase.PurchaseState.PURCHASED);
		AbstractBillingManager.checkLicense();
		// Cancelling consumes the purchase, which empties the store and reports false after the
		// earlier true.
		AbstractBillingManager.cancelPurchase();
		assertEquals(Arrays.asList(true, false), QtSide.registrations);
		assertEquals(Collections.emptyList(), BillingClient.purchases);
	}

	@Test
	public void mainActivityGoogChecksBuysAndCancelsThroughBillingManager() {
		MainActivityGoog goog = Robolectric.buildActivity(MainActivityGoog.class).setup().get();
		MainActivityBase.checkLicense();
		MainActivityBase.buyNow();
		BillingClient.nextFlowPays = true;
		MainActivityBase.buyNow();
		MainActivityBase.checkLicense();
		MainActivityBase.cancelPurchase();
		// Traced: empty check false, unpaid buy nothing, paid buy true, check true, cancel false;
		// every caller is the activity, so this subclass reports through MainActivityBase's
		// registrationChanged, not the billing manager's.
		assertEquals(Arrays.asList(false, true, true, false), QtSide.registrations);
		assertEquals(Collections.nCopies(4, goog), QtSide.callers);
		assertEquals(Collections.emptyList(), BillingClient.purchases);
	}
}
