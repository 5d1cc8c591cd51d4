// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served by Maven Central: only the members this app calls, with their real names.
package com.android.billingclient.api;

/**
 * What launchBillingFlow is asked to sell.
 */
public class BillingFlowParams {

    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public static class Builder {

        private SkuDetails skuDetails;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * Builds even when no SkuDetails was set, whereas the library's build() throws
         * IllegalArgumentException in that case.
         */
        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.skuDetails = skuDetails;
            return params;
        }
    }
}
