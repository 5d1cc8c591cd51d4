/*
 * Tracks in-app purchases through the Play Billing library for one process-wide instance and
 * answers whether a product or sku is owned. init must run before getInstance, and DebugLog must
 * already be initialised because the constructor logs through it. reconnect starts the client
 * connection. When setup finishes, purchases are queried, the reply replaces the held
 * PurchaseResult snapshot, listeners are told, and unacknowledged purchases are acknowledged.
 * Updates from launchPurchaseFlow arrive through the updates listener, are merged into the same
 * snapshot and take the same notify-then-acknowledge path. Ownership checks read the snapshot
 * first and fall back to skus saved on the device.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.map.Logger;

import app.store.SkuStore;
import app.store.StoreCatalog;

public class BillingManager implements EntitlementChecker {

    /**
     * Snapshot of what the billing service last reported: which stage produced it, the response,
     * and the purchases. The fields are final, so each update builds a new instance rather than
     * changing the held one.
     */
    public static class PurchaseResult {

        // 0: not set, 1: init, 2: purchase
        private final int state;

        // null before the first billing response
        private final BillingResult billingResult;

        /**
         * Raw list of Purchase objects. merge always builds a fresh list, while the copying
         * constructor shares the previous snapshot's list.
         */
        private final List purchases;

        // set when fetching sku details for a purchase fails
        private final boolean failed;

        public PurchaseResult(int state, BillingResult billingResult, List purchases) {
            this.state = state;
            this.billingResult = billingResult;
            this.purchases = purchases;
            this.failed = false;
        }

        /**
         * Concatenates the old snapshot's purchases with the new ones, with no de-duplication. For
         * example, 2 held purchases plus 1 fetched gives 3, and a null fetched list gives a copy
         * of the 2. A null result contributes nothing.
         */
        public static PurchaseResult merge(int state, PurchaseResult result, BillingResult billingResult, List purchases) {
            List newPurchases = new ArrayList();
            if (result != null) {
                newPurchases.addAll(result.purchases);
            }
            if (purchases != null) {
                newPurchases.addAll(purchases);
            }
            return new PurchaseResult(state, billingResult, newPurchases);
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List getPurchases() {
            return purchases;
        }

        public int getState() {
            return state;
        }

        public String getStateName() {
            return stateName(state);
        }

        /**
         * Copies state, response and the same purchases list from prev, changing only the failure
         * flag, so listeners still see the prior purchases when a purchase flow cannot start.
         */
        public PurchaseResult(PurchaseResult prev, boolean failed) {
            this.state = prev.state;
            this.billingResult = prev.billingResult;
            this.purchases = prev.purchases;
            this.failed = failed;
        }
    }

    /**
     * Receives the current snapshot when registered through addListener and again whenever result
     * is replaced.
     */
    public interface PurchaseStateListener {

        void onPurchaseResult(PurchaseResult result);
    }

    private static final String TAG = "BillingManager";

    // purchase state reported once payment has completed
    private static final int PURCHASE_STATE_PURCHASED = 1;

    /**
     * Set once by init and never cleared in this class.
     */
    private static BillingManager instance;

    private final Context context;

    /**
     * Main-looper handler. The purchase query and update callbacks post through it, so their
     * snapshot updates run on the main thread.
     */
    private final Handler handler;

    private final List listeners = new ArrayList();

    private final BillingClient billingClient;

    /**
     * Skus for which an acknowledgement request has been sent in this process. A sku enters the
     * set before the async reply arrives, so later passes skip it.
     */
    private final Set acknowledgedSkus = new HashSet();

    /**
     * Starts as an empty state-0 snapshot, so listeners added before any billing reply receive an
     * empty purchases list rather than null.
     */
    private PurchaseResult result = new PurchaseResult(0, null /*billingResult*/, new ArrayList(0));

    /**
     * Counts reconnect calls that actually started a connection; it appears in the reconnect log
     * line.
     */
    private int reconnectAttempts;

    // 0: connecting, 1: connected, 2: disconnected
    private int connectionState = 2;

    /**
     * Skus saved on the device via SkuStore, loaded lazily. It stays null until a load returns a
     * set.
     */
    private Set ownedSkus;


    private BillingManager(Context appContext) {
        this.handler = new Handler(Looper.getMainLooper());
        this.context = appContext;
        logDebug("Initializing billing impl");
        // Field initializers run before this body, so purchasesUpdatedListener is already set
        // here. Pending purchases are enabled, so purchases can arrive in a non-purchased state,
        // which isPurchased filters out.
        this.billingClient = BillingClient.newBuilder(appContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
    }

    /**
     * Maps snapshot states to labels; any other value, such as 5, gives "[unknown]".
     */
    public static String stateName(int state) {
        switch (state) {
            case 0: return "[not set]";
            case 1: return "[init]";
            case 2: return "[purchase]";
        }
        return "[unknown]";
    }

    private static void logDebug(String str) {
        DebugLog.getInstance().log(TAG, str);
    }

    /**
     * Pending purchases report a different state and so count as not owned everywhere this check
     * is used.
     */
    private static boolean isPurchased(Purchase purchase) {
        return purchase.getPurchaseState() == PURCHASE_STATE_PURCHASED;
    }

    /**
     * Tolerates a null response or a null list by logging that fact instead of failing.
     */
    private void logPurchaseResult(String tag, BillingResult billingResult, List purchases) {
        logDebug(tag + " info:");
        if (billingResult != null) {
            logDebug("Response code: [" + billingResult.getResponseCode() + "]");
            if (!TextUtils.isEmpty(billingResult.getDebugMessage())) {
                logDebug("Debug message: [" + billingResult.getDebugMessage() + "]");
            }
        } else {
            logDebug("Billing result is somehow null.");
        }

        if (purchases != null) {
            logDebug("Found " + purchases.size() + " purchase(s)");
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchase = (Purchase)purchases.get(i);
                logDebug("  Purchase " + i);
                logDebug("    isAcknowledged: " + purchase.isAcknowledged());
                // purchase details only go to the system log, not to the debug dump
                Logger.debug(TAG, "    getDeveloperPayload: " + purchase.getDeveloperPayload());
                Logger.debug(TAG, "    getOrderId: " + purchase.getOrderId());
                Logger.debug(TAG, "    getPackageName: " + purchase.getPackageName());
                Logger.debug(TAG, "    getPurchaseToken: " + purchase.getPurchaseToken());
                Logger.debug(TAG, "    getPurchaseTime: " + purchase.getPurchaseTime());
                Logger.debug(TAG, "    getPurchaseState: " + purchase.getPurchaseState());
                Logger.debug(TAG, "    getQuantity: " + purchase.getQuantity());
                Logger.debug(TAG, "    getSignature: " + purchase.getSignature());
                Logger.debug(TAG, "    getOriginalJson: " + purchase.getOriginalJson());
                Logger.debug(TAG, "    getAccountIdentifiers: ");
                Logger.debug(TAG, "      getObfuscatedAccountId: " + purchase.getAccountIdentifiers().getObfuscatedAccountId());
                Logger.debug(TAG, "      getObfuscatedProfileId: " + purchase.getAccountIdentifiers().getObfuscatedProfileId());
                logDebug("    getSkus: (" + purchase.getSkus().size() + ")");
                for (String x : (ArrayList<String>) purchase.getSkus()) {
                    logDebug("      sku: [" + x + "]");
                }
            }
        } else {
            logDebug("Billing list is null.");
        }
    }

    /**
     * Throws IllegalStateException until init has run.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException();
        }
        return instance;
    }

    /**
     * Later calls are ignored, so the first context is kept. Only the application context is
     * stored, so no Activity is retained.
     */
    public static void init(Context appContext) {
        if (instance != null) {
            return;
        }
        instance = new BillingManager(appContext.getApplicationContext());
    }

    // loads the skus saved on the device, once
    private void initOwnedSkus() {
        if (ownedSkus != null) {
            return;
        }

        logDebug("Initializing oskus");
        ownedSkus = SkuStore.loadSkus(context);
        // A null result from SkuStore leaves the field null, so the load is tried again on the
        // next call.
        if (ownedSkus == null) {
            logDebug("Initialize gxf");
        } else {
            for (String sku : (Set<String>) ownedSkus) {
                logDebug("Found: [" + sku + "]");
            }
        }
    }

    /**
     * Passes the same snapshot object to each listener in registration order.
     */
    private void notifyListeners() {
        for (Object o : listeners) {
            PurchaseStateListener listener = (PurchaseStateListener) o;
            listener.onPurchaseResult(result);
        }
    }

    // acknowledges each unacknowledged purchase once per sku
    private void acknowledgePurchases(String source) {

        // Only purchased, unacknowledged entries qualify. The first sku of each purchase is the
        // key for the once-per-sku check.
        for (Purchase purchase : (List<Purchase>) result.purchases) {
            if (purchase.isAcknowledged() || !isPurchased(purchase)) {
                continue;
            }
            String sku = (String) purchase.getSkus().get(0);
            if (acknowledgedSkus.contains(sku)) {
                continue;
            }
            logDebug("Starting acknowledgement for [" + source + "], [" + sku + "]");
            // Recorded before the async request, so a snapshot update arriving before the reply
            // does not send a second request for this sku.
            acknowledgedSkus.add(sku);
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // The reply is moved to the main thread and only logged. The snapshot is not
                    // refreshed, so isAcknowledged on held purchases keeps its old value.
                    handler.post(() -> logAcknowledgement(sku, billingResult));
                }
            });
        }
    }

    private static void logAcknowledgement(String sku, BillingResult billingResult) {

        logDebug("Acknowledgement finished:");
        logDebug("Sku: [" + sku + "]");
        logDebug("Response code: [" + billingResult.getResponseCode() + "]");
        if (!TextUtils.isEmpty(billingResult.getDebugMessage())) {
            logDebug("Debug message: [" + billingResult.getDebugMessage() + "]");
        }
    }

    /**
     * Delivers the current snapshot right away, even when the listener is already registered, then
     * adds the listener only once.
     */
    public void addListener(PurchaseStateListener listener) {
        if (result != null) {
            listener.onPurchaseResult(result);
        }
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Builds a fresh set from purchased entries in the live snapshot only. Unlike isOwned, skus
     * saved on the device are not included.
     */
    public Set getOwnedSkus() {
        Set ret = new HashSet();
        if (result == null) {
            return ret;
        }

        for (Object o : result.purchases) {
            if (!isPurchased((Purchase) o)) {
                continue;
            }
            for (String sku : (ArrayList<String>)((Purchase)o).getSkus()) {
                ret.add(sku);
            }
        }
        return ret;
    }

    /**
     * Resolves a product id in steps. Ids in the fixed list below return true. Other ids are
     * mapped to a sku by StoreCatalog and checked with isOwned. For example, "rome" returns true
     * with no billing data, while an id with no sku returns false.
     */
    public boolean hasEntitlement(String prodId) {
        if (TextUtils.isEmpty(prodId)) {
            return false;
        }

        boolean isFreeContent =
                       prodId.equals("caribbean")
                    || prodId.equals("earth")
                    || prodId.equals("earth-antarctica")
                    || prodId.equals("greece")
                    || prodId.equals("japan")
                    || prodId.equals("persia")
                    || prodId.equals("rome")
                    || prodId.equals("silk-road");

        if (isFreeContent) {
            return true;
        }

        String sku = StoreCatalog.skuForId(prodId);
        if (TextUtils.isEmpty(sku)) {
            return false;
        }

        return isOwned(sku);
    }

    @Override
    public boolean isOwned(String sku) {

        // query all purchases
        if (result != null) {
            for (Object i : result.purchases) {
                if (!isPurchased((Purchase) i)) {
                    continue;
                }
                for (String j : (ArrayList<String>) ((Purchase) i).getSkus()) {
                    if (j.equals(sku)) {
                        return true;
                    }
                }
            }
        }

        // query owned skus
        initOwnedSkus();
        if (ownedSkus == null) {
            return false;
        }
        return ownedSkus.contains(sku);
    }

    /**
     * Acts only when disconnected (2), which is also the initial state, so the first call
     * connects. Calls made while connecting or connected are ignored. The disconnect callback sets
     * 2 again, which allows another attempt.
     */
    public void reconnect() {

        if (connectionState != 2) {
            return;
        }
        logDebug("Reconnecting, attempt: " + reconnectAttempts);

        connectionState = 0;
        reconnectAttempts++;
        billingClient.startConnection(billingServiceListener);
    }

    public void removeListener(PurchaseStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs asynchronously. The sku is looked up as an in-app product, and the billing flow is
     * launched for the activity only when exactly one detail comes back. The purchase outcome then
     * arrives through purchasesUpdatedListener.
     */
    public void launchPurchaseFlow(Activity activity, String sku) {

        // fetch the sku details first, then start the billing flow
        List skuList = new ArrayList(1);
        skuList.add(sku);
        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
        skuParams.setSkusList(skuList)
                .setType("inapp");
        billingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List details) {
                logDebug("Sku detail fetch for purchase complete");
                logDebug("Sku: [" + sku + "]");
                logDebug("Response code: [" + billingResult.getResponseCode() + "]");
                if (!TextUtils.isEmpty(billingResult.getDebugMessage())) {
                    logDebug("Debug message: [" + billingResult.getDebugMessage() + "]");
                }

                boolean fail = false;
                // Zero details and more than one detail both count as a failure.
                if (details == null || details.size() == 0) {
                    logDebug("No skus returned by billing service, will fail");
                    fail = true;
                } else if (details.size() != 1) {
                    logDebug("Unexpected number of skus returned by billing service, will fail: [" + details.size() + "]");
                    fail = true;
                }
                if (fail) {
                    // Keeps the prior purchases and state but flags the failure, so listeners
                    // learn that the flow did not start. Unlike the purchase listeners, this path
                    // does not go through handler.
                    result = new PurchaseResult(result, true);
                    notifyListeners();
                    return;
                }
                SkuDetails sku = (SkuDetails)details.get(0);
                logDebug("Continuing billing flow for: [" + sku.getSku() + "]");
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        // Merges a purchase-flow reply into the snapshot as state 2 and notifies listeners. The
        // response code is not checked, so a cancelled flow still produces a new snapshot with the
        // same purchases.
        private void handleResult(BillingResult billingResult, List fetched) {

            logPurchaseResult("PurchasesUpdatedListener.onPurchasesUpdated", billingResult, fetched);
            // With no response there is nothing to merge. The user sees a short toast and the
            // snapshot is left as it was.
            if (billingResult == null) {
                Toast.makeText(context, "Error in Google Play Billing, 0x429a", Toast.LENGTH_SHORT).show();
                return;
            }

            logDebug("Pre-merger: " + (result != null ? ""+result.purchases.size() : "null"));
            // Appends to the held list instead of replacing it, so purchases found by the earlier
            // query stay in the snapshot.
            result = PurchaseResult.merge(2, result, billingResult, fetched);
            logDebug("Post-merger: " + (result != null ? ""+result.purchases.size() : "null"));
            notifyListeners();
            // Acknowledgement starts only after listeners have seen the new snapshot.
            acknowledgePurchases("PurchaseCompleted");
        }

        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, final List fetched) {
            handler.post(() -> handleResult(billingResult, fetched));
        }
    };

    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {

        private void handleResponse(BillingResult billingResult, List fetched) {

            logPurchaseResult("PurchasesResponseListener.onQueryPurchasesResponse", billingResult, fetched);
            // A query reply is taken as the whole set of purchases, so it replaces the snapshot
            // with state 1 instead of merging.
            result = new PurchaseResult(1, billingResult, fetched);
            notifyListeners();
            acknowledgePurchases("Init");
        }

        @Override
        public void onQueryPurchasesResponse(final BillingResult billingResult, final List fetched) {
            handler.post(() -> handleResponse(billingResult, fetched));
        }
    };

    private final BillingClientStateListener billingServiceListener = new BillingClientStateListener() {

        @Override
        public void onBillingServiceDisconnected() {

            // Back to 2 so that reconnect will start a new connection; nothing here retries on its
            // own.
            connectionState = 2;
            logDebug("onBillingServiceDisconnected");
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {

            // Marked connected whatever the response code, and purchases are queried right away to
            // fill the snapshot.
            connectionState = 1;
            logDebug("onBillingSetupFinished, response code: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
            billingClient.queryPurchasesAsync("inapp", purchasesResponseListener);
        }
    };
}
