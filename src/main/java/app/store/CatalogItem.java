/*
 * Value holder for one store entry, filled once through the constructor and read by the store
 * adapters. The sku is the purchase key, while ownable and free decide how a row is shown: free
 * items get a disabled Free button, and owned ownable items show as purchased.
 */
package app.store;

public class CatalogItem {

    private String description;
    private String id;
    private String title;
    private String sku;
    private String customLabel;
    private int iconRes;
    /**
     * An image id of -1 means no image; CatalogAdapter hides the image view for it.
     */
    private int imageRes;
    private boolean ownable;
    private boolean free;

    public CatalogItem(String sku, String id, String title, String description, String customLabel,
            int iconRes, int imageRes, boolean ownable, boolean free) {
        this.sku = sku;
        this.id = id;
        this.title = title;
        this.description = description;
        this.customLabel = customLabel;
        this.iconRes = iconRes;
        this.imageRes = imageRes;
        this.ownable = ownable;
        this.free = free;
    }

    public String getDescription() {
        return description;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public boolean isOwnable() {
        return ownable;
    }

    public String getId() {
        return id;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFree() {
        return free;
    }
}
