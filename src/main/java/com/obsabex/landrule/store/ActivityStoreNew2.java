/*
 * Android store screen that lists purchasable maps, a donation entry and other catalog items as
 * one scrolling list, and drives purchases through the shared BillingManager singleton. onCreate
 * sets up billing first, then builds the list, and can act at once on intent extras by opening an
 * item's details or starting a purchase. Tapping a row opens the details screen with request code
 * 501, and onActivityResult turns its answer into a purchase. Purchase results reach
 * billingListener only while the screen is resumed. Failures show as a toast during a running
 * purchase and as inline text otherwise.
 */
package com.obsabex.landrule.store;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ImageLoader;

import app.billing.BillingManager;
import app.billing.DebugLog;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.obsabex.landrule.ActivityBase;
import com.obsabex.landrule.ActivityWallpaperMaker;
import com.obsabex.landrule.R;
import com.obsabex.landrule.billing.ActivityStoreHelp;
import com.obsabex.landrule.billing.ActivityStoreItemDetails;

import adapters.SectionDivider;

import app.store.BillingAdapter;
import app.store.CatalogAdapter;
import app.store.CatalogItem;
import app.store.DonationListAdapter;
import app.store.StoreCatalog;

import app.inventory.InventoryAware;
import merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityStoreNew2 extends ActivityBase {
	/**
	 * Full key is the package prefix, the simple class name and a suffix, e.g.
	 * "com.obsabex.landrule.ActivityStoreNew2.INTENT_EXTRA_HILITE_SKU_ITEM"; a non-empty SKU under
	 * it makes onCreate open that item's details screen.
	 */
	public static final String HILITE_SKU_EXTRA              = "com.obsabex.landrule." + ActivityStoreNew2.class.getSimpleName() + ".INTENT_EXTRA_HILITE_SKU_ITEM";
	/**
	 * Checked after the highlight extra, so an intent carrying both opens the details screen and
	 * also starts the purchase.
	 */
	public static final String AUTO_PURCHASE_SKU_EXTRA       = "com.obsabex.landrule." + ActivityStoreNew2.class.getSimpleName() + ".INTENT_EXTRA_AUTO_PURCHASE_SKU_ITEM";
	/**
	 * Only the presence of this key is tested with hasExtra, never its value; it makes the screen
	 * finish after an OK result from a running purchase.
	 */
	public static final String AUTO_CLOSE_ON_PURCHASE_EXTRA  = "com.obsabex.landrule." + ActivityStoreNew2.class.getSimpleName() + ".INTENT_EXTRA_AUTO_CLOSE_ON_PURCHASE";

	/**
	 * Set in setUpList and shown by setLoading from startPurchase until billingListener gets a
	 * result; the listener reads it, so setUpList must run before the listener is registered.
	 */
	private View pleaseWaitView;
	private TextView fetchErrorInfo;
	
	private ListView listView;
	private MergeAdapter mergeAdapter;
	/**
	 * Holds whichever map adapter hasLargeMemory selected, so setUpList can hand it the inventory
	 * without knowing its concrete type.
	 */
	private InventoryAware storeAdapter;
	private DonationListAdapter donationListAdapter;
	private BillingAdapter itemListAdapter;

	/**
	 * Warms ImageLoader with the first two entries of the fixed map list: index 1 is loaded and
	 * index 0 preloaded. The size checks skip either step when the list is too short. Ownership is
	 * not consulted.
	 */
	private void restoreOwnedMaps() {
		List<CatalogItem> items = getMapItems(this);
		if (items.size() > 1) { 
			CatalogItem mostRecentMap = items.get(1);
			ImageLoader.getInstance().load(null, mostRecentMap.getImageRes(), -1);
		}
		if (items.size() > 0) {
			CatalogItem nextMostRecentMap = items.get(0);
			ImageLoader.getInstance().preload(nextMostRecentMap.getImageRes());
		}
	}

	/**
	 * Used only by the CatalogAdapter built on large-memory devices; it passes the SKU straight to
	 * startPurchase.
	 */
	private CatalogAdapter.PurchaseListener mapPurchaseListener = new CatalogAdapter.PurchaseListener() {
		
		@Override
		public void onPurchaseRequested(String sku) {
			startPurchase(sku);
		}
	};
	
	private DonationListAdapter.DonationListener donationListener = new DonationListAdapter.DonationListener() {
		
		@Override
		public void onDonationRequested(String sku) {
			// An SKU already owned opens the wallpaper maker instead of starting a second
			// purchase.
			if (BillingManager.getInstance().isOwned(sku))
			{
				Intent wacIntent = new Intent(ActivityStoreNew2.this, ActivityWallpaperMaker.class);
				startActivity(wacIntent);
			}
			else
			{
				startPurchase(sku);
			}
		}
		
		@Override
		public void onDonationOwned(String sku) {
			Intent wacIntent = new Intent(ActivityStoreNew2.this, ActivityWallpaperMaker.class);
			startActivity(wacIntent);
		}
	};

	/**
	 * Builds the merged list in a fixed order: description text, a Maps section when there are map
	 * items, an always-present Donations section, then an Other section only when getOtherItems is
	 * non-empty.
	 */
	private void setUpList() {
		setTitle(getString(R.string.activity_store_title));

		final LayoutInflater inflater = LayoutInflater.from(this);
		mergeAdapter = new MergeAdapter();

		TextView textDescription = (TextView)inflater.inflate(R.layout.merge_adapter_textview, null);
		textDescription.setText(getString(R.string.activity_store_description));
		mergeAdapter.addView(textDescription);

		List<CatalogItem> mapItems = getMapItems(this);
		final List<CatalogItem> otherItems = getOtherItems(this);
		
		BaseAdapter mapAdapter;
		
		// Same memory test as onCreate uses for restoreOwnedMaps; only the CatalogAdapter branch
		// gets mapPurchaseListener, while BillingAdapter is built without one.
		if (hasLargeMemory()) {
			CatalogAdapter catalogAdapter = new CatalogAdapter(this, mapItems, mapPurchaseListener);
			mapAdapter = catalogAdapter;
			storeAdapter = catalogAdapter;
		} else {
			BillingAdapter billingAdapter = new BillingAdapter(this, mapItems);
			mapAdapter = billingAdapter;
			storeAdapter = billingAdapter;
		}

		if (mapItems.size() > 0) {
			mergeAdapter.addView(new SectionDivider(this, "Maps", "").getRoot());
			mergeAdapter.addAdapter(mapAdapter);
		}
		
		donationListAdapter = new DonationListAdapter(this, donationListener);
		mergeAdapter.addView(new SectionDivider(this, "Donations", "").getRoot());
		mergeAdapter.addAdapter(donationListAdapter);

		itemListAdapter =  new BillingAdapter(this, otherItems);
		if (otherItems.size() > 0) {
			mergeAdapter.addView(new SectionDivider(this, "Other", "").getRoot());
			mergeAdapter.addAdapter(itemListAdapter);
		}
		
		storeAdapter.setInventory(BillingManager.getInstance());
		// The donation's owned flag is read once here from a fixed SKU; onResume and
		// billingListener only call notifyDataSetChanged and do not set it again.
		donationListAdapter.setDonationOwned(BillingManager.getInstance().isOwned("com.obsabex.landrule.donations.wallpapermaps"));
		itemListAdapter.setInventory(BillingManager.getInstance());

		// The ListView comes from the layout, so setUpList has to run after setContentView in
		// onCreate.
		listView = (ListView)findViewById(R.id.listview);
		listView.setSmoothScrollbarEnabled(false);

		listView.setAdapter(mergeAdapter);

		listView.setOnItemClickListener(onItemClickListener);

		pleaseWaitView = findViewById(R.id.pleaseWait);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			// The position counts rows across the whole merged list, so the item is fetched from
			// mergeAdapter rather than from one section adapter.
			CatalogItem item = (CatalogItem) mergeAdapter.getItem(position);
			trackEvent("activity-store", "click-for-details", item.getSku(), 0);

			// Start new activity to show details
			Intent intent = new Intent(ActivityStoreNew2.this, ActivityStoreItemDetails.class);
			intent.putExtra("com.obsabex.landrule.ActivityStoreItemDetails.INTENT_EXTRA_ITEM_SKU", item.getSku());
			// Request code 501 is matched in onActivityResult, which reads back whether the user
			// chose to buy.
			startActivityForResult(intent, 501);
		}
	};

	/**
	 * Builds new items on each call in a fixed order; restoreOwnedMaps depends on that order
	 * because it reads indexes 0 and 1.
	 */
	private static final List<CatalogItem> getMapItems(Context con) {
		final List<CatalogItem> list = new ArrayList<CatalogItem>();
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.british_isles"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.camelot"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.european_strongholds"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.india"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.islandia"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.isthmus"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.kaladon"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.magna"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.new_england"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.north_america"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.north_sea"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.rivena"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.river_forts"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.seahall"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.south_seas"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.south_america"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.southeast_europe"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.tropica"));
		list.add(StoreCatalog.createItem(con, "com.obsabex.maps.vikings"));
		return list;
	}
	
	/**
	 * Returns an empty list, so setUpList leaves out the Other section while still creating
	 * itemListAdapter.
	 */
	private static final List<CatalogItem> getOtherItems(Context con) {
		final List<CatalogItem> list = new ArrayList<CatalogItem>();
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);

		fetchErrorInfo = (TextView)findViewById( R.id.fetch_error_info );

		DebugLog.getInstance().log("BillingPage", "Starting billing page");
		// BillingManager must be initialised before getInstance is used; setUpList then reads
		// ownership and inventory from it.
		BillingManager.init(this);
		BillingManager.getInstance().reconnect();
		if (hasLargeMemory()) {
			restoreOwnedMaps();
		}
		setUpList();

		// Show the details page of a highlighted item immediately
		String itemSku = getIntent().getStringExtra(HILITE_SKU_EXTRA);
		if (!TextUtils.isEmpty(itemSku)) {
			CatalogItem item = StoreCatalog.createItem(this, itemSku);
			// A null item from createItem skips the step. The details screen is opened with
			// request 501, so choosing to buy there still reaches startPurchase.
			if (item != null) {
				DebugLog.getInstance().log("BillingPage", "Show sku immediately: ["+ item.getSku() +"]");
				Intent intent = new Intent(this, ActivityStoreItemDetails.class);
				intent.putExtra("com.obsabex.landrule.ActivityStoreItemDetails.INTENT_EXTRA_ITEM_SKU", item.getSku());
				startActivityForResult(intent, 501);
			}
		}

		// Show a purchase window immediately
		itemSku = getIntent().getStringExtra(AUTO_PURCHASE_SKU_EXTRA);
		if (!TextUtils.isEmpty(itemSku)) {
			CatalogItem item = StoreCatalog.createItem(this, itemSku);
			if (item != null) {
				DebugLog.getInstance().log("BillingPage", "Purchasing sku immediately: ["+ item.getSku() +"]");
				// Passes the catalog item's SKU rather than the raw extra, and runs after the
				// highlight step above.
				startPurchase(item.getSku());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_help, menu);
		// Adds the help menu and keeps the base class's result for whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.getInstance().log("BillingPage", "Destroy billing page");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemID = item.getItemId();
		if (itemID == R.id.menu_help)
		{
			Intent intent = new Intent(this, ActivityStoreHelp.class);
			startActivity(intent);
		}
		// Help opens its own activity, yet every selection, help included, is still passed to the
		// base class.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.getInstance().log("BillingPage", "Pausing billing page");
		// Paired with addListener in onResume, so billingListener is registered only while this
		// screen is in the foreground.
		BillingManager.getInstance().removeListener(billingListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.getInstance().log("BillingPage", "Resuming billing page");
		BillingManager.getInstance().addListener(billingListener);
		if (mergeAdapter != null) {
			// Redraws rows when the screen returns, so ownership changes made elsewhere show up;
			// the null check covers a resume before setUpList has run.
			mergeAdapter.notifyDataSetChanged();
		}
	}

	private final BillingManager.PurchaseStateListener billingListener = new BillingManager.PurchaseStateListener() {
		@Override
		public void onPurchaseResult(BillingManager.PurchaseResult result) {
			// Logs the result, refreshes the list, then sorts by response code. A missing
			// BillingResult only clears the spinner and returns. wasPurchasing is true only for
			// state 2, and it decides between a toast and inline text.
			final BillingResult res = result.getBillingResult();
			DebugLog.getInstance().log("BillingPage", "Purchase state changed");
			DebugLog.getInstance().log("BillingPage", "Response source type: " + result.getStateName());
			if (res != null) {
				DebugLog.getInstance().log("BillingPage", "Response code: " + res.getResponseCode());
				if (!TextUtils.isEmpty(res.getDebugMessage())) {
					DebugLog.getInstance().log("BillingPage", "Response debug message: " + res.getDebugMessage());
				}
			}
			DebugLog.getInstance().log("BillingPage", "Count: " + result.getPurchases().size());

			if (mergeAdapter != null) {
				mergeAdapter.notifyDataSetChanged();
			}

			if (res == null) {
				DebugLog.getInstance().log("BillingPage", "No billing result yet.");
				setLoading(false);
				return;
			}
			// Any real result ends the wait started by startPurchase.
			if (pleaseWaitView.getVisibility() == View.VISIBLE) {
				setLoading(false);
			}
			// state 2 marks a result from a running purchase
			final boolean wasPurchasing = (result.getState() == 2);

			// report error
			if (res.getResponseCode() != BillingResponseCode.OK) {
				// Every non-OK code is tracked with the code in the label; a code of 6, for
				// example, becomes "code-6".
				trackEvent("activity-store", "error-for-purchase", "code-" + res.getResponseCode(), 0);
			}
			String error;
			switch (res.getResponseCode()) {
			case BillingResponseCode.OK:
				// An OK result outside a purchase counts as a plain refresh and only clears any
				// earlier inline error.
				if (wasPurchasing) {
					DebugLog.getInstance().log("BillingPage", "Was purchasing and response code OK.");
					if (getIntent().hasExtra(AUTO_CLOSE_ON_PURCHASE_EXTRA)) {
						DebugLog.getInstance().log("BillingPage", "Asked to auto-close after purchase, finishing now.");
						finish();
					}
				} else {
					DebugLog.getInstance().log("BillingPage", "Response code was OK, but wasn't purchasing, ignoring.");
					// Passing null goes through showError's empty branch, which hides the text and
					// blanks it.
					showError(null);
				}
				break;

			case BillingResponseCode.SERVICE_UNAVAILABLE:
				if (wasPurchasing) {
					showPurchaseError("The billing service is unavailable", result);
				} else {
					error = "Billing service is unavailable: "+ res.getResponseCode();
					showError(error);
				}
				break;

			case BillingResponseCode.FEATURE_NOT_SUPPORTED:
				if (wasPurchasing) {
					showPurchaseError("The billing feature is not supported by Google Play", result);
				} else {
					error = "Feature not supported: "+ res.getResponseCode();
					showError(error);
				}
				break;

			case BillingResponseCode.SERVICE_DISCONNECTED:
				if (wasPurchasing) {
					showPurchaseError("The billing service disconnected", result);
				} else {
					error = "Billing service disconnected: "+ res.getResponseCode();
					showError(error);
				}
				break;

			// A cancel by the user shows nothing, whether or not a purchase was running.
			case BillingResponseCode.USER_CANCELED:
				// ignored
				break;

			case BillingResponseCode.SERVICE_TIMEOUT:
				if (wasPurchasing) {
					showPurchaseError("The billing service timed out", result);
				} else {
					error = "Billing service timed out: "+ res.getResponseCode();
					showError(error);
				}
				break;

			case BillingResponseCode.BILLING_UNAVAILABLE:
				if (wasPurchasing) {
					showPurchaseError("Billing is unavailable", result);
				} else {
					error = "Billing is unavailable: "+ res.getResponseCode();
					showError(error);
				}
				break;

			case BillingResponseCode.ITEM_UNAVAILABLE:
				if (wasPurchasing) {
					showPurchaseError("The item is unavailable", result);
				} else {
					error = "Item is unavailable: "+ res.getResponseCode();
					showError(error);
				}
				break;

			case BillingResponseCode.DEVELOPER_ERROR:
				if (wasPurchasing) {
					showPurchaseError("There was an application error", result);
				} else {
					error = "Application error: "+ res.getResponseCode();
					showError(error);
				}
				break;

			// There is no inline error for this code; it is reported only while purchasing.
			case BillingResponseCode.ITEM_ALREADY_OWNED:
				if (wasPurchasing) {
					showPurchaseError("You already own this item", result);
				}
				break;

			case BillingResponseCode.ITEM_NOT_OWNED:
				// ignored
				break;

			case BillingResponseCode.ERROR:
				if (wasPurchasing) {
					showPurchaseError("There was a general error", result);
				} else {
					error = "General error: "+ res.getResponseCode();
					showError(error);
				}
				break;

			// Covers any response code not listed above, with the same toast-or-inline split.
			default:
				if (wasPurchasing) {
					showPurchaseError("There was an unhandled error", result);
				} else {
					error = "General unhandled error: "+ res.getResponseCode();
					showError(error);
				}
				break;
			}
		}
	};

	/**
	 * The only way the spinner is toggled; it is hidden with GONE so it takes no layout space.
	 */
	private void setLoading(boolean loading) {
		pleaseWaitView.setVisibility( loading ? View.VISIBLE : View.GONE );
	}

	/**
	 * Empty or null input hides the error text and blanks it; any other string is shown as given.
	 */
	private void showError(String err) {
		// This isn't properly localizable, sadly.
		if (TextUtils.isEmpty(err)) {
			fetchErrorInfo.setVisibility(View.GONE);
			fetchErrorInfo.setText("");
		} else {
			fetchErrorInfo.setVisibility(View.VISIBLE);
			fetchErrorInfo.setText(err);
		}
	}

	/**
	 * Appends the numeric code to the message, e.g. "The item is unavailable: 4". It is called
	 * only after the listener's null check, so getBillingResult is non-null here.
	 */
	private void showPurchaseError(String err, BillingManager.PurchaseResult result) {
		// This isn't properly localizable, sadly.
		Toast.makeText(this, err +": "+ result.getBillingResult().getResponseCode(), Toast.LENGTH_LONG).show();
	}

	/**
	 * The spinner is shown before the flow is launched, and billingListener hides it when a result
	 * arrives.
	 */
	private void startPurchase(String sku) {
		trackEvent("activity-store", "click-for-purchase", sku, 0);
		DebugLog.getInstance().log("BillingPage", "Starting purchase of [" + sku + "]");
		setLoading(true);
		BillingManager.getInstance().launchPurchaseFlow(this, sku);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.getInstance().log("BillingPage", "onActivityResult: " + requestCode + ", " + resultCode);
		switch (requestCode) {
		case 501:
			if (data != null) {
				if (data.getBooleanExtra("com.obsabex.landrule.ActivityStoreItemDetails.ACTIVITY_RESULT_WANTS_TO_PURCHASE", false)) {
					String sku = data.getStringExtra("com.obsabex.landrule.ActivityStoreItemDetails.ACTIVITY_RESULT_ITEM_SKU");
					if (!TextUtils.isEmpty(sku)) {
						trackEvent("activity-store", "click-for-purchase", sku, 0);
						DebugLog.getInstance().log("BillingPage", "External item detail purchase for [" + sku + "]");
						startPurchase(sku);
					}
				}
			}
			break;

		}
	}
	
	/**
	 * Check to see if the device has proper memory requirements to use map
	 * store.
	 * 
	 * @return true if memory is sufficient, false if the device doesn't have
	 *         enough.
	 */
	private boolean hasLargeMemory() {
		// getMemoryClass reports the per-app heap limit in megabytes; a value of 24 gives false
		// and 32 gives true.
		final ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		final int memoryClass = activityManager.getMemoryClass();
		
		return (memoryClass > 24);
	}
}
