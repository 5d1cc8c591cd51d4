// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served by Maven Central: only the members this app calls, with their real names.
package com.android.billingclient.api;

/**
 * Receives the state of the connection to the billing service.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
