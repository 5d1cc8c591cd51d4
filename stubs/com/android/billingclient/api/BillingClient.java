// Stand-in for Google Play Billing Library 4.x (com.android.billingclient:billing), which is not
// served by Maven Central: only the members this app calls, with their real names.
//
// It has no shop behind it and takes no payment. It connects OK and answers unpaid: no purchases,
// and a billing flow ends with ITEM_UNAVAILABLE ("no payment can be made"); the SkuDetails it
// gives for a requested in-app sku only describe the product and grant nothing. Only a test's own
// call to addTestPurchase or addTestPendingPurchase (below) marks a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The connection to the billing service. Answers are posted to the main looper, like the
 * library's.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final String STAND_IN = "Stand-in for Google Play Billing";

    // the only sku type the stand-in knows
    private static final String INAPP = "inapp";

    // Test data: empty unless a test fills it.
    private static final Set<String> testPurchasedSkus = new LinkedHashSet<String>();
    private static final Set<String> testPendingSkus = new LinkedHashSet<String>();
    private static final Set<String> acknowledgedTokens = new HashSet<String>();

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    /**
     * For tests only: marks sku as bought. From now on queryPurchasesAsync lists a purchased
     * purchase of it (not acknowledged until acknowledgePurchase), and a billing flow for it ends
     * OK with that purchase. Nothing else ever marks a purchase.
     */
    public static synchronized void addTestPurchase(String sku) {
        testPurchasedSkus.add(sku);
    }

    /**
     * For tests only: marks sku as bought with a payment still pending (purchase state PENDING),
     * which a purchase check must not count. Listed like addTestPurchase's.
     */
    public static synchronized void addTestPendingPurchase(String sku) {
        testPendingSkus.add(sku);
    }

    /**
     * For tests only: forgets the purchases marked by addTestPurchase, back to unpaid.
     */
    public static synchronized void resetTestData() {
        testPurchasedSkus.clear();
        testPendingSkus.clear();
        acknowledgedTokens.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The connection is ready at once and setup always ends OK, whereas the library first
        // binds to the Play service and can report an error.
        ready = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult res;
        final List<Purchase> purchases = new ArrayList<Purchase>();
        if (!ready) {
            res = result(BillingResponseCode.SERVICE_DISCONNECTED, STAND_IN + ": not connected");
        } else {
            res = result(BillingResponseCode.OK, "");
            // Only in-app purchases are listed; for subscriptions the answer is OK with an empty
            // list, whereas the library returns the user's subscriptions.
            if (INAPP.equals(skuType)) {
                for (String sku : testSkus(testPurchasedSkus)) {
                    purchases.add(testPurchase(sku, false));
                }
                for (String sku : testSkus(testPendingSkus)) {
                    purchases.add(testPurchase(sku, true));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(res, purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        final BillingResult res;
        if (!ready) {
            res = result(BillingResponseCode.SERVICE_DISCONNECTED, STAND_IN + ": not connected");
        } else {
            res = result(BillingResponseCode.OK, "");
            // Every requested in-app sku gets details holding only its id and type, whether or not
            // such a product exists; the library returns only known products, with price and
            // title.
            if (INAPP.equals(params.getSkuType()) && params.getSkusList() != null) {
                for (String sku : params.getSkusList()) {
                    details.add(skuDetails(sku, params.getSkuType()));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(res, details);
            }
        });
    }

    /**
     * Ends with the stand-in's unpaid answer, ITEM_UNAVAILABLE, through the
     * PurchasesUpdatedListener, unless a test has marked the sku as bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, STAND_IN + ": not connected");
        }
        final String sku = params.getSkuDetails() != null ? params.getSkuDetails().getSku() : null;
        final BillingResult res;
        final List<Purchase> purchases;
        if (sku != null && (testSkus(testPurchasedSkus).contains(sku) || testSkus(testPendingSkus).contains(sku))) {
            res = result(BillingResponseCode.OK, "");
            purchases = new ArrayList<Purchase>();
            purchases.add(testPurchase(sku, !testSkus(testPurchasedSkus).contains(sku)));
        } else {
            res = result(BillingResponseCode.ITEM_UNAVAILABLE, STAND_IN + ": no payment can be made");
            purchases = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(res, purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult res;
        String token = params.getPurchaseToken();
        if (!ready) {
            res = result(BillingResponseCode.SERVICE_DISCONNECTED, STAND_IN + ": not connected");
        } else if (token != null && testSkus(testPurchasedSkus).contains(skuOfToken(token))) {
            synchronized (BillingClient.class) {
                acknowledgedTokens.add(token);
            }
            res = result(BillingResponseCode.OK, "");
        } else {
            res = result(BillingResponseCode.ITEM_NOT_OWNED, STAND_IN + ": unknown purchase token");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(res);
            }
        });
    }

    private static synchronized List<String> testSkus(Set<String> skus) {
        return new ArrayList<String>(skus);
    }

    private static String tokenOf(String sku) {
        return "stand-in-token:" + sku;
    }

    private static String skuOfToken(String token) {
        return token.startsWith("stand-in-token:") ? token.substring("stand-in-token:".length()) : null;
    }

    private Purchase testPurchase(String sku, boolean pending) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "STAND-IN." + sku);
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            // The purchase time is the moment of each query, so it changes between calls, unlike a
            // real purchase, whose time is fixed.
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", pending ? 4 : 0);
            json.put("purchaseToken", tokenOf(sku));
            json.put("quantity", 1);
            synchronized (BillingClient.class) {
                json.put("acknowledged", acknowledgedTokens.contains(tokenOf(sku)));
            }
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SkuDetails skuDetails(String sku, String type) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", type);
            return new SkuDetails(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The call is ignored, and build never requires it, unlike the 4.x library, whose build
         * throws IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }
}
