/*
 * Presents the in-app store as one MergeAdapter list: a description row, a section of map items, a
 * donation section on API 8 and later, and a section of other items when there are any. Owned SKUs
 * come first from local storage, then from the store through PurchaseHelper. They live in one
 * shared set that the adapters receive and that the purchase callbacks extend before asking the
 * list to redraw. Tapping a store item opens its details screen under request code 501, and that
 * screen's result may trigger a purchase. Purchase buttons, donations and intent extras all go
 * through startPurchase, which shows a wait view until a helper callback hides it.
 */
package com.obsabex.landrule.store;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obsabex.landrule.BaseActivity;
import com.obsabex.landrule.R;
import com.obsabex.landrule.billing.ActivityStoreHelp;
import com.obsabex.landrule.billing.ActivityStoreItemDetails;
import com.obsabex.landrule.billing.DonationAdapter;
import com.obsabex.landrule.billing.GridStoreAdapter;
import com.obsabex.landrule.billing.ListStoreAdapter;
import com.obsabex.landrule.billing.OwnedSkuReader;
import com.obsabex.landrule.billing.PurchaseKeyBuilder;
import com.obsabex.landrule.billing.StoreItem;
import com.obsabex.landrule.billing.StoreItems;
import com.obsabex.landrule.images.ImageLoader;
import com.obsabex.landrule.util.DeviceInfo;
import com.obsabex.landrule.ui.widgets.SectionHeader;

import common.widget.adapter.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base store activity. Implements the header, a description text and a list of items. List items call out to specific item detail activities when clicked.
 *
 */
public class ActivityStoreNew extends BaseActivity {

	/**
	 * Names a SKU whose details screen onCreate opens right away, provided StoreItems knows it.
	 */
	public static final String EXTRA_HILITE_SKU_ITEM = "com.obsabex.landrule." + ActivityStoreNew.class.getSimpleName()+ ".INTENT_EXTRA_HILITE_SKU_ITEM";
	
	/**
	 * Names a SKU whose purchase flow onCreate starts right away, provided StoreItems knows it.
	 */
	public static final String EXTRA_AUTO_PURCHASE_SKU_ITEM = "com.obsabex.landrule." + ActivityStoreNew.class.getSimpleName()+ ".INTENT_EXTRA_AUTO_PURCHASE_SKU_ITEM";
	
	/**
	 * When true, a successful purchase that passes isPurchaseAllowed finishes the activity instead
	 * of refreshing the list.
	 */
	public static final String EXTRA_AUTO_CLOSE_ON_PURCHASE = "com.obsabex.landrule." + ActivityStoreNew.class.getSimpleName()+ ".INTENT_EXTRA_AUTO_CLOSE_ON_PURCHASE";
	
	private static final String TAG = ActivityStoreNew.class.getSimpleName();
	
	/**
	 * Combines every section into one list. It is null until setupList runs.
	 */
	MergeAdapter mergeAdapter;
	private DonationAdapter donationAdapter;
	private ListStoreAdapter otherAdapter;
	private ListView listView;
	/**
	 * Whichever of the grid or list adapter setupList chose for the map items, kept so it can be
	 * given the owned SKUs.
	 */
	private SkuAdapter activeAdapter;

	/**
	 * Found in setupList. setPleaseWaitVisible dereferences it, so setupList must run before any
	 * purchase path.
	 */
	private View pleaseWaitView;

	/**
	 * Created in onCreate after setupList, and set to null in onDestroy.
	 */
	PurchaseHelper purchaseHelper;
	
	/**
	 * The SKUs the user owns, shared with the adapters for display.
	 */
	Set<String> ownedSkus = new HashSet<String>( );

	/**
	 * Receives the purchases the store already knows about.
	 */
	PurchaseHelper.PurchaseListener purchaseListener = new PurchaseHelper.PurchaseListener() {
		
		@Override
		public void onQueryPurchasesComplete( Map<String, Purchase> boughtItems ) {
			// Each allowed purchase adds its SKU. The set only grows, so SKUs loaded earlier from
			// OwnedSkuReader stay even if the store does not report them.
			for ( Purchase purchase: boughtItems.values( )) {
				if ( isPurchaseAllowed(purchase) ) {
					ownedSkus.add(purchase.getSku());
				}
			}
			
			// mergeAdapter exists once setupList has run; the redraw lets the adapters show the
			// newly owned SKUs.
			if ( null != mergeAdapter )
				mergeAdapter.notifyDataSetChanged();

			// important to hide the wait view if it were displayed as otherwise purchase flow does not work!
			setPleaseWaitVisible( false );
		}
	};
	
	/**
	 * Receives the result of a purchase started from this activity.
	 */
	private PurchaseHelper.HelperListener helperListener = new PurchaseHelper.HelperListener() {
		
		@Override
		public void onPurchaseSucceeded(Purchase purchase) {

			final String skuItem = purchase.getSku();
			
			trackEvent("activity-store", "purchase-succeeded", skuItem, 0);
			setPleaseWaitVisible(false);
			
			// Tracking and hiding the wait view happen before this check, so a rejected or
			// SKU-less purchase still clears the wait view but changes no state.
			if ( !isPurchaseAllowed(purchase) || TextUtils.isEmpty(skuItem)) {
				return;
			}

			ownedSkus.add(skuItem);
			
			// Finishing here skips the redraw, since the list is going away.
			if ( getIntent().getBooleanExtra(EXTRA_AUTO_CLOSE_ON_PURCHASE, false) ) {
				finish();
				return;
			}
			
			mergeAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onPurchaseFailed(int errorCode) {
			// A failure only logs the error code and hides the wait view; the user is shown no
			// message.
			trackEvent("activity-store", "purchase-failed", "error-code: " + errorCode, 0);
			setPleaseWaitVisible(false);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	Object item = parent.getAdapter().getItem(position);

	    	// only store items have a details screen
	    	if ( item instanceof StoreItem ) {
				// Rows whose item is not a StoreItem do nothing. Store items open their details
				// screen with request code 501, whose result onActivityResult handles.
				Intent i = new Intent(ActivityStoreNew.this, ActivityStoreItemDetails.class);
				i.putExtra("com.obsabex.landrule.ActivityStoreItemDetails.INTENT_EXTRA_ITEM_SKU", ((StoreItem) item).getSku());
				ActivityStoreNew.this.startActivityForResult(i, 501);				
	    	}
		}
	};
	
	private GridStoreAdapter.GridItemListener billingListener = new GridStoreAdapter.GridItemListener() {
		@Override
		public void onPurchaseClicked( String sku ) {	
			// Purchase buttons in the grid skip the details screen and go straight to the purchase
			// flow.
			startPurchase(sku);
		}
	};

	private DonationAdapter.DonationListener donationListener = new DonationAdapter.DonationListener() {
		@Override
		public void onClick( String sku ) {	
			// User hasnt donated yet -> start the purchase flow
			if ( !ownedSkus.contains(sku) ) {
				startPurchase(sku);
			}
		}
	};

	/**
	 * Accepts every purchase, so each reported SKU ends up in ownedSkus.
	 */
	boolean isPurchaseAllowed(Purchase purchase) {
		return true;
	}
	
	/**
	 * Looks up each map SKU in StoreItems. The order here is the order the maps appear in, and it
	 * decides which images prefetchItems warms.
	 */
	private static final List<StoreItem> buildMapItems( Context c ) {
		
		List<StoreItem> si = new ArrayList<StoreItem>( );
		si.add( StoreItems.get( c, "com.obsabex.maps.british_isles" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.camelot" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.european_strongholds" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.india" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.islandia" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.isthmus" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.kaladon" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.magna" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.new_england" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.north_america" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.north_sea" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.rivena" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.river_forts" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.seahall" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.south_seas" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.south_america" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.southeast_europe" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.tropica" ));
		si.add( StoreItems.get( c, "com.obsabex.maps.vikings" ));
		return si;
	}
	
	private void showMessage(String message) {
	
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setMessage(message);
		// The neutral button has a null listener, so it only dismisses the dialog.
		builder.setNeutralButton("OK",null);
		builder.create().show();
	}
	
	/**
	 * Returns an empty list, so setupList leaves out the Other section.
	 */
	private static final List<StoreItem> buildOtherItems( Context c ) {
		
		List<StoreItem> si = new ArrayList<StoreItem>( );
		return si;
	}
	
	private void startPurchase( String sku ) {
		
		trackEvent("activity-store", "click-for-purchase", sku, 0);
		
			// The wait view is shown first so that every exit path has a matching hide: the helper
			// callbacks on success or failure, or the catch block below.
			setPleaseWaitVisible( true );
			try {
				// 10001 is the request code for the purchase flow; onActivityResult gives the
				// helper the first chance to claim results.
				purchaseHelper.launchPurchaseFlow(ActivityStoreNew.this, sku, 10001, helperListener, "");
			} catch (Exception e) {
				trackEvent("activity-store", "error-for-purchase", "helper-is-null: " + e.getMessage(), 0);
				setPleaseWaitVisible( false );
				
				showMessage("There was a problem purchasing, please try again in a minute or contact us for help.");
			}
	}
	
	/**
	 * Uses GONE rather than INVISIBLE, so the view takes no space while hidden.
	 */
	private void setPleaseWaitVisible( boolean visible ) {
		pleaseWaitView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void prefetchItems( ) {
		
        List<StoreItem> mapItems = buildMapItems(this);

        // warm up the images of the first two map items
        if (mapItems.size() > 1) {
            StoreItem si = mapItems.get(1);
            ImageLoader.getInstance().load(null, si.getImageUrl(), -1);
        }
        
        if (mapItems.size() > 0) {
            StoreItem si = mapItems.get(0);
            ImageLoader.getInstance().prefetch(si.getImageUrl());
        }
	}
	
	private void setupList() {
		
		setTitle(getString(R.string.activity_store_title));

		LayoutInflater inflater = LayoutInflater.from(this);
		mergeAdapter = new MergeAdapter();
        
		// Inflated with a null parent because MergeAdapter takes it as a standalone row.
		TextView disclaimerFooter = (TextView)inflater.inflate( R.layout.merge_adapter_textview, null );
		disclaimerFooter.setText( getString(R.string.activity_store_description) );
        
		mergeAdapter.addView(disclaimerFooter);
        
        BaseAdapter adapter = null;
        List<StoreItem> mapItems = buildMapItems(this);
        List<StoreItem> otherItems = buildOtherItems(this);
        
        // Memory class decides the presentation. The grid adapter gets billingListener and can
        // start purchases directly. The list adapter gets no listener, so its purchases go through
        // the details screen.
        if ( hasLargeMemory( ) ) {
        	GridStoreAdapter gridAdapter = new GridStoreAdapter( this, mapItems, billingListener );
	        adapter = gridAdapter;
	        activeAdapter = gridAdapter;
        } else {
        	ListStoreAdapter listAdapter = new ListStoreAdapter( this, mapItems );
	        adapter = listAdapter;
	        activeAdapter = listAdapter;
        }

        // The Maps header is added only together with its adapter, so an empty map list leaves no
        // lone header.
        if ( mapItems.size() > 0 ) {
            mergeAdapter.addView( 
            		new SectionHeader( this, 
            			"Maps",
            			"").getView());
            
            mergeAdapter.addAdapter(adapter);
        }
        
	  	// Donations appear only on API 8 (FROYO) and later. Below that, donationAdapter stays
	  	// null, which the null check further down relies on.
	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
		    donationAdapter = new DonationAdapter(this, donationListener);
	        mergeAdapter.addView(
	        		new SectionHeader( this, 
	            			"Donations",
	            			"").getView());
	        mergeAdapter.addAdapter(donationAdapter);
	  	}
	  	
        otherAdapter = new ListStoreAdapter( this, otherItems );
        
        if ( otherItems.size() > 0 ) {
            mergeAdapter.addView( 
            		new SectionHeader( this, 
                			"Other",
                			"").getView());
            
            mergeAdapter.addAdapter(otherAdapter);
        }

	  	// The map and other adapters get the same ownedSkus set that the purchase callbacks add
	  	// to.
	  	activeAdapter.setOwnedSkus(ownedSkus);
	  	if ( null != donationAdapter ) {
	  		// The donated flag is computed once here, from what is owned at setup time; nothing
	  		// shown calls setDonated again.
	  		donationAdapter.setDonated(ownedSkus.contains("com.obsabex.landrule.donations.wallpapermaps"));
	  	}
        otherAdapter.setOwnedSkus( ownedSkus );
        
        listView = (ListView)this.findViewById(R.id.listview);
        listView.setSmoothScrollbarEnabled(false);
        listView.setAdapter(mergeAdapter);
        listView.setOnItemClickListener(itemClickListener);
        
        pleaseWaitView = findViewById( R.id.pleaseWait );
	}
	
    private boolean hasLargeMemory() {
        ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        int mc = am.getMemoryClass();
        // getMemoryClass is the per-app heap limit in megabytes. For example, a device reporting
        // 32 gets the grid and prefetching, while one reporting 24 gets the plain list.
        return mc > 24;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	// our helper gets first crack at handling the result
    	if ( !purchaseHelper.handleActivityResult(requestCode, resultCode, intent) ) {
        	// process other requests by call super
            switch ( requestCode ) {
	            case 501:

		            // Code 501 is the details screen, and a result asking to purchase carries the
		            // SKU to buy. Other codes reach super only when the helper did not claim them;
		            // 501 never reaches super.
		            if (intent != null && intent.getBooleanExtra("com.obsabex.landrule.ActivityStoreItemDetails.ACTIVITY_RESULT_WANTS_TO_PURCHASE", false)) {
		            	final String purchaseItem = intent.getStringExtra("com.obsabex.landrule.ActivityStoreItemDetails.ACTIVITY_RESULT_ITEM_SKU");
		            	
		            	// do purchase
		  				if (!TextUtils.isEmpty(purchaseItem)) {
		  					
		  					trackEvent("activity-store", "click-for-purchase", purchaseItem, 0);
		  					
		  					startPurchase(purchaseItem);
		  				}
		            	
		  			}		            	
		            break;

    	        default:
    	            super.onActivityResult(requestCode, resultCode, intent);
    	            break;
            }
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		
		// The payload is built from the device id before the helper exists and is passed to
		// PurchaseHelper below.
		String payload = new PurchaseKeyBuilder( ).build("", new DeviceInfo( ).getId( ), 34);
		
		// fetch stored owned skus
		ownedSkus.addAll(OwnedSkuReader.read(this));

		// only prefetch on devices with a large memory class (same memory check our setuplist uses)
        if ( hasLargeMemory() )
        	prefetchItems( );
        
		// setupList must come before the helper and the extras handling, because it creates
		// pleaseWaitView and mergeAdapter, which startPurchase and the purchase callbacks use.
		setupList();
        purchaseHelper = new PurchaseHelper( this, payload );
        purchaseHelper.startSetup(new PurchaseHelper.SetupListener() {
			@Override
			public void onSetupFinished(boolean success) {
				// On failure no purchases are queried, so ownedSkus holds only what OwnedSkuReader
				// returned.
				if ( !success ) {
					trackEvent("activity-store", "helper-failed", "", 0);
					showMessage("This version of Android does not have a supported store installed.");
					return;
				}
				
				// fetch the purchases the store already knows about
				if ( null != purchaseHelper ) {
					// The null check covers a callback that arrives after onDestroy has set the
					// helper to null.
					purchaseHelper.queryPurchases(purchaseListener);
				}
			}
		});
		
        final String hilite = getIntent().getStringExtra(EXTRA_HILITE_SKU_ITEM);
        if (!TextUtils.isEmpty(hilite) ) {
        	StoreItem si = StoreItems.get(this, hilite);
        	if ( null != si ) {
        		final Intent i = new Intent(this, ActivityStoreItemDetails.class);				
        		i.putExtra("com.obsabex.landrule.ActivityStoreItemDetails.INTENT_EXTRA_ITEM_SKU", si.getSku());
        		// The details result returns through onActivityResult with code 501, where it may
        		// start a purchase.
        		ActivityStoreNew.this.startActivityForResult(i, 501);
        	}
        }
        
        // Both extras may be set; in that case the details screen and the purchase flow are both
        // launched.
        final String autoStart = getIntent().getStringExtra(EXTRA_AUTO_PURCHASE_SKU_ITEM);
        if ( !TextUtils.isEmpty(autoStart) ) {
        	StoreItem si = StoreItems.get(this, autoStart);
        	if ( null != si ) {
        		startPurchase( si.getSku( ));
        	}
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_help, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if ( null != purchaseHelper ) {
			// Releases the helper; setting it to null lets later callbacks see that the activity
			// is gone.
			purchaseHelper.dispose();
		}
		purchaseHelper = null;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_help:
	    	Intent i = new Intent(this, ActivityStoreHelp.class);
	    	// After opening help, control still falls through to super, whose return value is
	    	// passed back.
	    	startActivity(i);
			break;
		}
	    
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws on every return to the foreground, for example after the details screen closes,
		// so ownership changes made in the meantime are shown.
		if ( null != mergeAdapter ) {
			mergeAdapter.notifyDataSetChanged();
		}
	}
}
