/*
 * List adapter that renders CatalogItem rows with an icon, a title and a status label, and
 * disables rows the user already owns. setInventory supplies the entitlement source and triggers a
 * redraw. getView and isEnabled both query that source, so it has to be set before the list draws
 * rows. Row views are recycled through a holder kept in each view's tag.
 */
package app.store;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.billing.EntitlementChecker;
import app.inventory.InventoryAware;

import com.obsabex.landrule.R;

import java.util.List;

public class BillingAdapter extends BaseAdapter implements InventoryAware {

    private LayoutInflater inflater;
    private List items;
    /**
     * Set only through setInventory; it is read on every row render and every enable check.
     */
    private EntitlementChecker inventory;

    public BillingAdapter(Context ctx, List items) {
        inflater = LayoutInflater.from(ctx);
        this.items = items;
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
        final BillingViewHolder holder;

        // A fresh row is inflated and its child views are cached in a holder stored as the tag. A
        // recycled row reuses that holder and skips the findViewById lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_billing, null);
            holder = new BillingViewHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.icon);
            holder.descriptionView = (TextView) view.findViewById(R.id.description);
            holder.statusView = (TextView) view.findViewById(R.id.status);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BillingViewHolder) view.getTag();
        }

        final CatalogItem item = (CatalogItem) getItem(position);

        // Set the icon if available.
        if (item.getIconRes() != -1 && item.getIconRes() != 1) {
            holder.iconView.setImageDrawable(view.getResources().getDrawable(item.getIconRes()));
        } else {
            holder.iconView.setImageBitmap(null);
        }

        holder.descriptionView.setText(item.getTitle());
        // An ownable item the user is entitled to is greyed out and labelled as purchased.
        // Anything else, including any non-ownable item, shows the buy label in black.
        if (item.isOwnable() && inventory.isEntitled(item.getSku())) {
            holder.descriptionView.setTextColor(0xFF888888);
            holder.statusView.setText(view.getResources().getString(R.string.purchased));
            holder.statusView.setTextColor(0xFF8ED083);
        } else {
            holder.descriptionView.setTextColor(0xFF000000);
            holder.statusView.setText(view.getResources().getString(R.string.buy_now));
            holder.statusView.setTextColor(0xFF000000);
        }
        return view;
    }

    /**
     * Mirrors getView: a row is disabled only when its item is ownable and already entitled. For
     * example, an owned paid map cannot be tapped, while a non-ownable item always can.
     */
    @Override
    public boolean isEnabled(int position) {
        final CatalogItem item = (CatalogItem) items.get(position);
        boolean enabled = !item.isOwnable() || !inventory.isEntitled(item.getSku());
        return enabled;
    }

    private static class BillingViewHolder {
        public ImageView iconView;
        public TextView descriptionView;
        public TextView statusView;
    }
}
