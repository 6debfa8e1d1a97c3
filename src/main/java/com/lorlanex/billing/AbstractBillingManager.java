/*
 * Routes static billing calls to whichever subclass instance was built most recently, since each
 * constructor overwrites the shared static reference. A subclass must be constructed before any
 * static call.
 */
package com.lorlanex.billing;

public abstract class AbstractBillingManager
{
    static private AbstractBillingManager instance;

    AbstractBillingManager() {
        instance = this;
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

    /**
     * Implemented in native code through JNI; subclasses call it with true when an owned purchase
     * of the product is found and false otherwise.
     */
    protected native void registrationChanged(boolean isOk);

    protected abstract void checkLicenseInternal();
    protected abstract void buyNowInternal();
    protected abstract void cancelPurchaseInternal();

}
