// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served by Maven Central: only the members this app calls, with their real names.
package com.android.billingclient.api;

/**
 * Response code and debug message of a billing call.
 */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
