package com.obsabex.landrule.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.obsabex.landrule.util.AwfulCrypto;
import com.obsabex.landrule.util.SimpleCrypto;
import com.obsabex.landrule.util.Util;
import com.obsabex.landrulemodel.json.JSONArray;
import com.obsabex.landrulemodel.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a serialized JSON blob of the user's purchases. It uses data encrypted using
 * SimpleCrypto, and stored in a single SharedPreferences entry.
 */

public class PBlob {
	
	// Shared Preference Keys
	private static final String SHARED_PREFS_FILENAME = "staton";
	private static final String SHARED_PREFS_KEY_IS_PBLOB_INITIALIZED = "pbinit";
	private static final String SHARED_PREFS_KEY_PBLOB_VAL = "iji283fF";
	
	// JSON Keys
	private static final String PURCHASE_HISTORY_TABLE_NAME = "vUtUHA8e";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "fhU2raT5";
	
	/**
	 * History Table Rows
	 * 
	 *   orderId TEXT NOT NULL,
     *   productId TEXT NOT NULL,
     *   state INTEGER,
     *   purchaseTime INTEGER,
     *   developerPayload TEXT,
	 */
	private static final String HISTORY_ORDER_ID_COL = "c4uFAphe";
	private static final String HISTORY_PRODUCT_ID_COL = "tuwReSpe";
	private static final String HISTORY_STATE_COL = "dewR3Cra";
	private static final String HISTORY_PURCHASE_TIME_COL = "sT9Fatuh";
	private static final String HISTORY_DEVELOPER_PAYLOAD_COL = "detrUsp8";
	
	/**
	 * Purchased Items Table Rows
	 * 
	 *   productId TEXT NOT NULL,
     *   quantity INTEGER
	 */
	private static final String PURCHASED_PRODUCT_ID_COL = "Bwa92PAp";
	private static final String PURCHASED_QUANTITY_COL = "kudex4Dr";
	
	private static final int VERSION = 1;
	
	// Other
	private static final String JSON_KEY_VERSION = "b8Fw31Jx";
	private static final String JSON_KEY_SIGNATURE = "skl93SWa";
	private static final String TAG = "PurchaseDatabase";

	/**
	 * Loads the JSON blob from the database, or creates it if it doesn't exist.
	 * 
	 * 
	 * @return JSONObject with saved data.
	 */
	private final JSONObject load(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS_FILENAME, 0);
		JSONObject PBlob;
		try {
			String ENCRYPTED_JSON_STRING = settings.getString(SHARED_PREFS_KEY_PBLOB_VAL, "");
			// The key is built from three parts and must match the one in save exactly, or every
			// load falls back to an empty blob.
			String JSON_STRING = SimpleCrypto.decrypt(AwfulCrypto.n() + Util.a() + AwfulCrypto.p(), ENCRYPTED_JSON_STRING);
			PBlob = new JSONObject(JSON_STRING);
			
			// The blob is bound to the device it was written on.
			if (!PBlob.getString(JSON_KEY_SIGNATURE).equals(Build.DEVICE)) {
				throw new Exception("Signature no longer matches!");
			}
			// These reads only validate that both tables exist; a missing one throws and triggers
			// the reset below.
			PBlob.getJSONArray(PURCHASE_HISTORY_TABLE_NAME);
			PBlob.getJSONArray(PURCHASED_ITEMS_TABLE_NAME);
			
		} catch (Exception e) {
			// Build.DEVICE is stamped here so the check above passes on this device on later
			// loads.
			PBlob = new JSONObject();
			try {
				PBlob.put(JSON_KEY_SIGNATURE, Build.DEVICE);
				PBlob.put(JSON_KEY_VERSION, VERSION);
				PBlob.put(PURCHASE_HISTORY_TABLE_NAME, new JSONArray());
				PBlob.put(PURCHASED_ITEMS_TABLE_NAME, new JSONArray());
			} catch (Exception e2) {
			}
		}
		return PBlob;
	}
	
	/**
	 * Saves PBlob JSON Object to the database. Silently ignore exceptions.
	 * 
	 * @param ctx
	 * @param PBlob
	 */
	private final void save(Context ctx, JSONObject PBlob) {
		try {
			// Any failure here or in the encrypt leaves the previous stored value untouched.
			String ENCRYPTED_JSON_STRING = SimpleCrypto.encrypt(AwfulCrypto.n() + Util.a() + AwfulCrypto.p(), PBlob.toString());
			SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS_FILENAME, 0);
			SharedPreferences.Editor editor = settings.edit();
	        editor.putString(SHARED_PREFS_KEY_PBLOB_VAL, ENCRYPTED_JSON_STRING);
	        // commit writes synchronously, so a following load in the same process sees the new
	        // value.
	        editor.commit();
		} catch (Exception e) {
			// silently fail save
		}
	}
	
	/**
	 * Inserts a record or updates an existing one.
	 * 
	 * @param PBlob
	 * @param orderId
	 * @param productId
	 * @param state
	 * @param purchaseTime
	 * @param developerPayload
	 */
	private final void insertOrder(JSONObject PBlob, String orderId, String productId, BillingConsts.PurchaseState state, 
			long purchaseTime, String developerPayload) throws Exception {
		// Orders are matched by orderId only; a repeat notification for the same order overwrites
		// its row rather than adding one, so counts below do not double.
		JSONArray jhs = PBlob.getJSONArray(PURCHASE_HISTORY_TABLE_NAME);
		JSONObject jh = null;
		for (int i = 0; i < jhs.length(); i++) {
			JSONObject _jh = jhs.getJSONObject(i);
			if (_jh.getString(HISTORY_ORDER_ID_COL).equals(orderId)) {
				jh = _jh;
				break;
			}
		}
		if (jh == null) {
			jh = new JSONObject();
			jh.put(HISTORY_ORDER_ID_COL, orderId);
			jh.put(HISTORY_PRODUCT_ID_COL, productId);
			jh.put(HISTORY_STATE_COL, state.ordinal());
			jh.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
			jh.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
			jhs.put(jh);
		} else {
			jh.put(HISTORY_ORDER_ID_COL, orderId);
			jh.put(HISTORY_PRODUCT_ID_COL, productId);
			jh.put(HISTORY_STATE_COL, state.ordinal());
			jh.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
			jh.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
		}
	}	
	
	/**
	 * Updates the purchasedItems table for this item.
	 * 
	 * @param PBlob
	 * @param productId
	 * @param quantity
	 */
	private final void updatePurchasedItem(JSONObject PBlob, String productId, int quantity) throws Exception {
		JSONArray jps = PBlob.getJSONArray(PURCHASED_ITEMS_TABLE_NAME);
		// A zero quantity drops every row for the product; iterating backwards keeps indices valid
		// while removing.
		if (quantity == 0) {
			for (int i = jps.length() - 1; i > -1; i--) {
				if (jps.getJSONObject(i).getString(PURCHASED_PRODUCT_ID_COL).equals(productId)) {
					jps.remove(i);
				}
			}
			return;
		}
		boolean hasNoEntry = true;
		// Every duplicate row for the product is updated, not only the first.
		for (int i = 0; i < jps.length(); i++) {
			if (jps.getJSONObject(i).getString(PURCHASED_PRODUCT_ID_COL).equals(productId)) {
				hasNoEntry = false;
				jps.getJSONObject(i).put(PURCHASED_QUANTITY_COL, quantity);
			}
		}
		if (hasNoEntry) {
			JSONObject jp = new JSONObject();
			jp.put(PURCHASED_PRODUCT_ID_COL, productId);
			jp.put(PURCHASED_QUANTITY_COL, quantity);
			jps.put(jp);
		}
	}
	
	/**
	 * Queries the Database for all purchased items.
	 * 
	 * @return Set of all purchased items.
	 */
	protected final static Set<String> queryAllPurchasedItems(Context ctx) {
		Set<String> purchasedItems = new HashSet<String>();
		try {
			PBlob MY_PBLOB = new PBlob();
			JSONObject PBlob = MY_PBLOB.load(ctx);
			JSONArray jps = PBlob.getJSONArray(PURCHASED_ITEMS_TABLE_NAME);
			for (int i = 0; i < jps.length(); i++) {
				purchasedItems.add(jps.getJSONObject(i).getString(PURCHASED_PRODUCT_ID_COL));
			}
		} catch (Exception e) {}
		return purchasedItems;
	}
	
	/**
	 * Records the purchase, as well as updates the purchased items
	 * table if necessary.
	 * 
     * @param context
     * @param state
     * @param productId
     * @param orderId
     * @param purchaseTime
     * @param developerPayload
     * @return number of purchased or refunded orders for the product, 0 on error
     */
    protected final static int updatePurchase(Context context, BillingConsts.PurchaseState state, String productId, final String orderId,
    		final long purchaseTime, final String developerPayload) {
    	// The count covers the whole history for this product, not just this order. Example:
    	// orders A PURCHASED, B REFUNDED, C CANCELED give 2.
    	int quantity = 0;
    	try {
    		PBlob MY_PBLOB = new PBlob();
    		JSONObject PBlob = MY_PBLOB.load(context);
    		MY_PBLOB.insertOrder(PBlob, orderId, productId, state, purchaseTime, developerPayload);
			JSONArray jhs = PBlob.getJSONArray(PURCHASE_HISTORY_TABLE_NAME);
			for (int i = 0; i < jhs.length(); i++) {
				JSONObject jh = jhs.getJSONObject(i);
				if (jh.getString(HISTORY_PRODUCT_ID_COL).equals(productId)) {
					// Stored states are ordinals, so reordering the PurchaseState enum would
					// misread existing blobs.
					BillingConsts.PurchaseState state2 = BillingConsts.PurchaseState.valueOf(jh.getInt(HISTORY_STATE_COL));
					if (state2 == BillingConsts.PurchaseState.PURCHASED || state2 == BillingConsts.PurchaseState.REFUNDED) {
						quantity = quantity + 1;
					}
				}
			}
			MY_PBLOB.updatePurchasedItem(PBlob, productId, quantity);
			MY_PBLOB.save(context, PBlob);
    	} catch (Exception e) {
    		quantity = 0;
    	}
		return quantity;
    }
    
    /**
     * Checks to see if a particular map has been purchased by the user.
     * 
     * @param ctx
     * @param mapName
     * @return true, if the map has been purchased.
     */
    public final static boolean isMapPurchased(Context ctx, String mapName) {
    	if (TextUtils.isEmpty(mapName)) return false;
    	// These maps count as owned without any purchase record.
    	if (mapName.equals("caribbean") || mapName.equals("earth") || mapName.equals("earth-antarctica") || mapName.equals("greece") || mapName.equals("rome")) {
    		return true;
    	}
    	String sku = BillingCatalogConsts.mapNameToSku(mapName);
    	// Maps with no sku can never be purchased.
    	if (TextUtils.isEmpty(sku)) return false;
    	
    	try {
    		PBlob MY_PBLOB = new PBlob();
    		JSONObject PBlob = MY_PBLOB.load(ctx);
    		JSONArray jps = PBlob.getJSONArray(PURCHASED_ITEMS_TABLE_NAME);
    		for (int i = 0; i < jps.length(); i++) {
    			// A product counts as owned whenever it has a row; updatePurchase removes the row
    			// when its count is 0.
    			if (jps.getJSONObject(i).getString(PURCHASED_PRODUCT_ID_COL).equals(sku)) {
    				return true;
    			}
    		}
    	} catch (Exception e) {}
		return false;
    }
    
    /**
     * @param context
     * @return true if the database has been initialized.
     */
    protected final static boolean isInitialized(Context context) {
    	// This flag lives beside the blob but is independent of it; load never reads or sets it.
    	SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILENAME, 0);
    	return settings.getBoolean(SHARED_PREFS_KEY_IS_PBLOB_INITIALIZED, false);
    }
    
    /**
     * Sets the database as having been initialized.
     * 
     * @param context
     */
    protected final static void setInitialized(Context context) {
    	SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_FILENAME, 0);
		preferences.edit().putBoolean(SHARED_PREFS_KEY_IS_PBLOB_INITIALIZED, true).commit();
    }
    
    /**
     * Erases the database and database initialization flag.
     * 
     * @param ctx
     */
    protected static final void wipe(Context ctx) {
    	SharedPreferences settings = ctx.getSharedPreferences(SHARED_PREFS_FILENAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Both the flag and the blob go, so the next load starts from an empty blob.
		editor.remove(SHARED_PREFS_KEY_IS_PBLOB_INITIALIZED);
    	editor.remove(SHARED_PREFS_KEY_PBLOB_VAL);
    	editor.commit();
    }
}
