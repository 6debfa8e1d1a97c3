/*
 * Each static entry point forwards to the most recently constructed activity, whose default
 * methods hand licence checks, purchases and cancellations to AbstractBillingManager, while
 * subclasses must supply rateAppInternal.
 */
package com.lorlanex.qtandroid;

import com.lorlanex.billing.AbstractBillingManager;

import org.qtproject.qt5.android.bindings.QtActivity;

// The Qt main activity; the Qt C++ side calls its static entry points and implements registrationChanged.
public abstract class MainActivityBase extends QtActivity {

	static private MainActivityBase instance;

	/**
	 * Each construction overwrites instance, so static calls reach only the latest activity; a
	 * static call before any construction throws NullPointerException.
	 */
	MainActivityBase() {
		instance = this;
	}

	static public void rateApp() {
		instance.rateAppInternal();
	}

	static public void checkLicense() {
		instance.checkLicenseInternal();
	}

	static public void buyNow() {
		instance.buyNowInternal();
	}

	static public void cancelPurchase() {
		instance.cancelPurchaseInternal();
	}

	protected native void registrationChanged(boolean isOk);

	protected abstract void rateAppInternal();

	protected void checkLicenseInternal() {
		AbstractBillingManager.checkLicense();
	}

	protected void buyNowInternal() {
		AbstractBillingManager.buyNow();
	}

	protected void cancelPurchaseInternal() {
		AbstractBillingManager.cancelPurchase();
	}
}
