/*
 * Backs a one-row list with the donation catalog item, built once in the constructor. The row's
 * button label and click action follow donationOwned; setDonationOwned updates it and notifies the
 * list of the change.
 */
package app.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.core.ImageLoader;

import com.obsabex.landrule.R;
import com.obsabex.landrule.ui.widgets.ImageViewAspectRatio;

/**
 * Store section with the one donation, the map wallpapers: its button donates, or, once the
 * donation is owned, opens the wallpaper maker. getItem gives the donation's CatalogItem.
 */
public class DonationListAdapter extends BaseAdapter {

    /**
     * Store sku looked up in StoreCatalog. The listener receives the item's own sku, not this
     * constant.
     */
    private static final String DONATION_SKU = "com.obsabex.landrule.donations.wallpapermaps";

    private LayoutInflater inflater;
    private CatalogItem item;
    private DonationListener listener;
    private boolean donationOwned;

    /**
     * One listener is shared by every inflated row. It reads donationOwned at click time, so a row
     * stays correct after the owned state changes without being rebound.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (donationOwned) {
                listener.onDonationOwned(item.getSku());
            } else {
                listener.onDonationRequested(item.getSku());
            }
        }
    };

    public DonationListAdapter(Context ctx, DonationListener listener) {
        inflater = LayoutInflater.from(ctx);
        this.item = StoreCatalog.createItem(ctx, DONATION_SKU);
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged makes the list call getView again, which relabels the button.
     */
    public void setDonationOwned(boolean owned) {
        donationOwned = owned;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // There is always one row, so getItem returns the same item for any position.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        // The border and click listener are set only on a fresh inflation, because a recycled view
        // already carries them.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_catalog_fancy, parent, false);
            ((ImageViewAspectRatio) view.findViewById(R.id.image)).setBorder(0x55000000, 1f);
            view.findViewById(R.id.btnBuy).setOnClickListener(buttonClickListener);
        } else {
            // A recycled row is still fully rebound below, since the owned state may have changed
            // since it was last bound.
            view = convertView;
        }

        ((TextView) view.findViewById(R.id.name)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.description)).setText(R.string.donation_wallpapers_description);

        ImageViewAspectRatio imageView = (ImageViewAspectRatio) view.findViewById(R.id.image);
        imageView.setHeightRatio(0.6f);
        ImageLoader.getInstance().load(imageView, item.getImageRes(), -1);

        Button button = (Button) view.findViewById(R.id.btnBuy);
        button.setText(donationOwned ? R.string.open_wallpaper_maker : R.string.donate);
        return view;
    }

    public static abstract class DonationListener {
        public abstract void onDonationRequested(String sku);

        public abstract void onDonationOwned(String sku);
    }
}
