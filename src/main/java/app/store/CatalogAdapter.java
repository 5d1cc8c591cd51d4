/*
 * List adapter for the store screen. Each row shows a CatalogItem's title, description and
 * optional image, plus a buy button whose tag carries the item's SKU. Tapping the button hands
 * that SKU to the PurchaseListener given at construction. setInventory supplies the entitlement
 * source and redraws the list; getView and isEnabled read it to choose between the buy, free and
 * purchased states. Rows are recycled, so every button property is reset on each bind.
 */
package app.store;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.billing.EntitlementChecker;
import app.core.ImageLoader;
import app.inventory.InventoryAware;

import com.obsabex.landrule.R;
import com.obsabex.landrule.ui.widgets.ImageViewAspectRatio;

import java.util.List;

public class CatalogAdapter extends BaseAdapter implements InventoryAware {

    private LayoutInflater inflater;
    private List items;
    private EntitlementChecker inventory;
    /**
     * Receives the SKU of the tapped buy button; it is supplied once in the constructor.
     */
    private PurchaseListener listener;

    /**
     * One shared click listener serves all rows. It reads the SKU that getView stored in the
     * button's tag for the row currently bound.
     */
    private View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String sku = (String) v.getTag();
            listener.onPurchaseRequested(sku);
        }
    };

    public CatalogAdapter(Context ctx, List items, PurchaseListener listener) {
        inflater = LayoutInflater.from(ctx);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public void setInventory(EntitlementChecker inventory) {
        this.inventory = inventory;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final CatalogViewHolder holder;

        if (convertView == null) {
            // Inflated against the parent without attaching to it, so the row gets its layout
            // params from the list.
            view = inflater.inflate(R.layout.list_item_catalog_fancy, parent, false);
            holder = new CatalogViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.descriptionView = (TextView) view.findViewById(R.id.description);
            holder.imageView = (ImageViewAspectRatio) view.findViewById(R.id.image);
            holder.buyButton = (Button) view.findViewById(R.id.btnBuy);
            view.setTag(holder);
            holder.imageView.setBorder(0x55000000, 1f);
            // The border and the click listener are set only when a row is inflated. They do not
            // vary per item, so recycled rows keep them.
            holder.buyButton.setOnClickListener(buyClickListener);
        } else {
            view = convertView;
            holder = (CatalogViewHolder) view.getTag();
        }

        final CatalogItem item = (CatalogItem) getItem(position);
        holder.nameView.setText(item.getTitle());
        holder.descriptionView.setText(item.getDescription());

        // Set the image if available.
        if (item.getImageRes() != -1) {
            // An image id other than -1 shows the image at a 0.6 height ratio and loads it through
            // ImageLoader. An id of -1 hides the view and clears its bitmap, so a recycled row
            // shows no stale picture.
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setHeightRatio(0.6f);
            ImageLoader.getInstance().load(holder.imageView, item.getImageRes(), -1);
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.imageView.setImageBitmap(null);
        }

        // Set initial button defaults.
        holder.buyButton.setEnabled(true);
        // Every button property is reset first because rows are recycled. A row last used for a
        // free or owned item would otherwise stay italic, disabled or wrongly labelled.
        holder.buyButton.setText(R.string.buy_now);
        holder.buyButton.setTypeface(null, Typeface.NORMAL);
        holder.buyButton.setTag(item.getSku());
        holder.buyButton.setTextColor(
                holder.buyButton.getResources().getColor(R.color.text_color));

        // Free is checked before ownership, so a free item never queries the inventory.
        if (item.isFree()) {
            // Free items show "Free" and can't be bought.
            holder.buyButton.setTypeface(null, Typeface.ITALIC);
            holder.buyButton.setTextColor(
                    holder.buyButton.getResources().getColor(
                            R.color.text_color_store_item_purchased));
            holder.buyButton.setText(R.string.free);
            holder.buyButton.setEnabled(false);

        } else if (item.isOwnable() && inventory.isEntitled(item.getSku())) {
            // Show already purchased items
            holder.buyButton.setTypeface(null, Typeface.ITALIC);
            holder.buyButton.setTextColor(
                    holder.buyButton.getResources().getColor(
                            R.color.text_color_store_item_purchased));
            // An owned item with a custom label shows that label and keeps its button enabled, so
            // a tap still reaches the listener. Without a custom label the button reads purchased
            // and is disabled.
            if (!TextUtils.isEmpty(item.getCustomLabel())) {
                holder.buyButton.setText(item.getCustomLabel());
                // With custom labels, allow the item to be purchased.
                holder.buyButton.setEnabled(true);
            } else {
                holder.buyButton.setText(R.string.purchased);
                holder.buyButton.setEnabled(false);
            }
        } else {
            // Already set unpurchased item button defaults.
        }

        return view;
    }

    /**
     * Row enablement ignores the free flag and the custom label. A free, non-ownable item gives an
     * enabled row with a disabled button, while an owned item with a custom label gives a disabled
     * row whose button still accepts taps.
     */
    @Override
    public boolean isEnabled(int position) {
        final CatalogItem item = (CatalogItem) items.get(position);
        boolean enabled = !item.isOwnable() || !inventory.isEntitled(item.getSku());
        return enabled;
    }

    /**
     * Callback for buy-button taps; onPurchaseRequested receives the item's SKU string.
     */
    public static abstract class PurchaseListener {
        public abstract void onPurchaseRequested(String sku);
    }

    private static class CatalogViewHolder {
        public TextView nameView;
        public TextView descriptionView;
        public ImageViewAspectRatio imageView;
        public Button buyButton;
    }
}
