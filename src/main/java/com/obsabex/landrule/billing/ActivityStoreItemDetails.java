/*
 * Resolves the sku extra to a CatalogItem through StoreCatalog and fills the layout from it. It
 * never buys anything itself: the purchase decision goes back to the caller in the result intent.
 * onCreate sets item and onResume reads it, so the button state is worked out again every time the
 * screen comes back.
 */
package com.obsabex.landrule.billing;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.BillingManager;
import app.billing.DebugLog;
import app.core.ImageLoader;
import app.store.CatalogItem;
import app.store.StoreCatalog;

import com.obsabex.landrule.ActivityBase;
import com.obsabex.landrule.R;
import com.obsabex.landrule.ui.widgets.ImageViewAspectRatio;

/**
 * Details page of one store item: title, description, image and a Buy button. Buy returns to the
 * store with the item's sku and the wish to purchase it; the store starts the purchase.
 */
public class ActivityStoreItemDetails extends ActivityBase {

	/**
	 * Input extra: the sku of the item to show.
	 */
	public static final String INTENT_EXTRA_ITEM_SKU = "com.obsabex.landrule.ActivityStoreItemDetails.INTENT_EXTRA_ITEM_SKU";
	/**
	 * The result extras, a true flag and the sku, are set only when Buy is pressed. Leaving by
	 * back sets no result, so the caller receives Android's default RESULT_CANCELED.
	 */
	public static final String ACTIVITY_RESULT_WANTS_TO_PURCHASE = "com.obsabex.landrule.ActivityStoreItemDetails.ACTIVITY_RESULT_WANTS_TO_PURCHASE";
	public static final String ACTIVITY_RESULT_ITEM_SKU = "com.obsabex.landrule.ActivityStoreItemDetails.ACTIVITY_RESULT_ITEM_SKU";

	/**
	 * Null when the sku was unknown. onResume checks it before any use.
	 */
	private CatalogItem item;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An unknown or missing sku has nothing to show.
		item = StoreCatalog.createItem(this, getIntent().getStringExtra(INTENT_EXTRA_ITEM_SKU));
		if (item == null) {
			finish();
			return;
		}
		DebugLog.getInstance().log("BillingDetails", "Showing sku: [" + item.getSku() + "]");

		setContentView(R.layout.activity_store_item_details);
		setTitle(item.getTitle());

		((TextView) findViewById(R.id.name)).setText(item.getTitle());
		((TextView) findViewById(R.id.description)).setText(item.getDescription());

		ImageViewAspectRatio imageView = (ImageViewAspectRatio) findViewById(R.id.image);
		// An image resource of -1 marks an item without an image; its view is hidden instead of
		// loaded.
		if (item.getImageRes() != -1) {
			imageView.setHeightRatio(0.6f);
			ImageLoader.getInstance().load(imageView, item.getImageRes(), -1);
		} else {
			imageView.setVisibility(View.GONE);
		}

		Button buyButton = (Button) findViewById(R.id.btnBuy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(ACTIVITY_RESULT_WANTS_TO_PURCHASE, true);
				data.putExtra(ACTIVITY_RESULT_ITEM_SKU, item.getSku());
				// RESULT_OK together with the flag lets the caller start the purchase; this screen
				// closes right away.
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (item == null) {
			return;
		}
		// Free and owned items can't be bought again.
		Button buyButton = (Button) findViewById(R.id.btnBuy);
		// The order of checks matters. A free item shows "free" even if it is also owned, and only
		// items that are neither free nor owned get an enabled button.
		if (item.isFree()) {
			buyButton.setText(R.string.free);
			buyButton.setTypeface(null, Typeface.ITALIC);
			buyButton.setEnabled(false);
		} else if (BillingManager.getInstance().isOwned(item.getSku())) {
			buyButton.setText(R.string.purchased);
			buyButton.setTypeface(null, Typeface.ITALIC);
			buyButton.setEnabled(false);
		} else {
			buyButton.setText(R.string.buy_now);
			// The typeface is reset to normal because an earlier resume may have set this same
			// button to italic.
			buyButton.setTypeface(null, Typeface.NORMAL);
			buyButton.setEnabled(true);
		}
	}
}
