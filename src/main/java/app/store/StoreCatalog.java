/*
 * Static catalog of store entries keyed by SKU string. createItem turns an SKU into a CatalogItem
 * through an exact-match chain and returns null for SKUs it skips or does not know. skuForId maps
 * a short id back to its map SKU. The two public arrays list map SKUs for callers to iterate, and
 * every entry in them has a branch in createItem. No state is held, so the calls can come in any
 * order.
 */
package app.store;

import android.content.Context;
import android.text.TextUtils;

import com.obsabex.landrule.R;

import app.map.Logger;

/**
 * Abstract and holding only static members, so it serves as a namespace and is never instantiated
 * itself.
 */
public abstract class StoreCatalog {

    // Maps available for purchase.
    public static final String[] mapSkus = {
            "com.obsabex.maps.british_isles",
            "com.obsabex.maps.camelot",
            "com.obsabex.maps.european_strongholds",
            "com.obsabex.maps.india",
            "com.obsabex.maps.islandia",
            "com.obsabex.maps.isthmus",
            "com.obsabex.maps.japan",
            "com.obsabex.maps.magna",
            "com.obsabex.maps.new_england",
            "com.obsabex.maps.north_america",
            "com.obsabex.maps.north_sea",
            "com.obsabex.maps.rivena",
            "com.obsabex.maps.river_forts",
            "com.obsabex.maps.seahall",
            "com.obsabex.maps.south_america",
            "com.obsabex.maps.southeast_europe",
            "com.obsabex.maps.south_seas",
            "com.obsabex.maps.tropica",
            "com.obsabex.maps.vikings",
            "com.obsabex.maps.caribbean",
            "com.obsabex.maps.earth",
            "com.obsabex.maps.earth-antarctica",
            "com.obsabex.maps.greece",
            "com.obsabex.maps.persia",
            "com.obsabex.maps.rome",
            "com.obsabex.maps.silk-road",
    };

    /**
     * Each of these eight SKUs is one that createItem builds as free and not ownable, and all of
     * them also appear in mapSkus.
     */
    public static final String[] paidMapSkus = {
            "com.obsabex.maps.caribbean",
            "com.obsabex.maps.earth",
            "com.obsabex.maps.earth-antarctica",
            "com.obsabex.maps.japan",
            "com.obsabex.maps.greece",
            "com.obsabex.maps.persia",
            "com.obsabex.maps.rome",
            "com.obsabex.maps.silk-road",
    };

    /**
     * Compares the SKU against each known literal in turn, calling equals on the literal, so a
     * null sku falls through every branch to the unknown case and gets null. Paid maps are built
     * ownable and not free, and free maps the reverse. The id is the SKU's last segment, which
     * skuForId maps back. For example, the rome SKU gives id "rome", free true and ownable false.
     */
    public static final CatalogItem createItem(Context ctx, String sku) {
        final CatalogItem item;

        if ("com.obsabex.maps.british_isles".equals(sku)) {
            // Paid map: ownable is true and free is false, so the adapters show the buy state
            // until the user is entitled, and purchased after that.
            item = new CatalogItem(sku, "british_isles", "British Isles",
                    "The British Isles, cities count as an extra army bonus.", null,
                    R.drawable.icon, R.raw.map_image_store_british_isles, true, false);
        } else if ("com.obsabex.maps.camelot".equals(sku)) {
            item = new CatalogItem(sku, "camelot", "Camelot",
                    "The mythical lands of Camelot", null,
                    R.drawable.icon, R.raw.map_image_store_camelot, true, false);
        } else if ("com.obsabex.maps.european_strongholds".equals(sku)) {
            // Every entry here passes R.drawable.icon as its icon; the description string goes
            // straight into the row's description view.
            item = new CatalogItem(sku, "european_strongholds", "European Strongholds",
                    "Europe in the 1800s, capital cities count as an extra army bonus.", null,
                    R.drawable.icon, R.raw.map_image_store_european_strongholds, true, false);
        } else if ("com.obsabex.maps.islandia".equals(sku)) {
            item = new CatalogItem(sku, "islandia", "Islandia", "A fun island-based map!", null,
                    R.drawable.icon, R.raw.map_image_store_islandia, true, false);
        } else if ("com.obsabex.maps.isthmus".equals(sku)) {
            item = new CatalogItem(sku, "isthmus", "Isthmus", "One land bridge across the map!", null,
                    R.drawable.icon, R.raw.map_image_store_isthmus, true, false);
        } else if ("com.obsabex.maps.kaladon".equals(sku)) {
            // This SKU has a branch here and in skuForId but is not listed in mapSkus, so it is
            // reached only when a caller passes it directly.
            item = new CatalogItem(sku, "kaladon", "Kaldon",
                    "The world of Kaladon, a ring of islands circle the globe!", null,
                    R.drawable.icon, R.raw.map_image_store_kaladon, true, false);
        } else if ("com.obsabex.maps.magna".equals(sku)) {
            item = new CatalogItem(sku, "magna", "Magna",
                    "Three large islands provide more territories for longer games!", null,
                    R.drawable.icon, R.raw.map_image_store_magna, true, false);
        } else if ("com.obsabex.maps.new_england".equals(sku)) {
            item = new CatalogItem(sku, "new_england", "New England",
                    "Cities count as an extra army bonus.", null,
                    R.drawable.icon, R.raw.map_image_store_new_england, true, false);
        } else if ("com.obsabex.maps.north_america".equals(sku)) {
            // The image argument is a raw resource id, which CatalogAdapter passes to ImageLoader
            // whenever it is not -1.
            item = new CatalogItem(sku, "north_america", "North America",
                    "Fight your way through North America.", null,
                    R.drawable.icon, R.raw.map_image_store_north_america, true, false);
        } else if ("com.obsabex.maps.north_sea".equals(sku)) {
            item = new CatalogItem(sku, "north_sea", "North Sea",
                    "The North Sea circa 1200.", null,
                    R.drawable.icon, R.raw.map_image_store_north_sea, true, false);
        } else if ("com.obsabex.maps.rivena".equals(sku)) {
            item = new CatalogItem(sku, "rivena", "Rivena",
                    "Fight it out in nations divided by a river.", null,
                    R.drawable.icon, R.raw.map_image_store_rivena, true, false);
        } else if ("com.obsabex.maps.river_forts".equals(sku)) {
            item = new CatalogItem(sku, "river_forts", "River Forts",
                    "Fortresses get an extra +1 defense bonus for die rolls.", null,
                    R.drawable.icon, R.raw.map_image_store_river_forts, true, false);
        } else if ("com.obsabex.maps.seahall".equals(sku)) {
            item = new CatalogItem(sku, "seahall", "Seahall", "A battle for the city on the sea!", null,
                    R.drawable.icon, R.raw.map_image_store_seahall, true, false);
        } else if ("com.obsabex.maps.south_america".equals(sku)) {
            item = new CatalogItem(sku, "south_america", "South America",
                    "Rivers and mountains create passageways throughout the continent.", null,
                    R.drawable.icon, R.raw.map_image_store_south_america, true, false);
        } else if ("com.obsabex.maps.southeast_europe".equals(sku)) {
            item = new CatalogItem(sku, "southeast_europe", "Southeast Europe",
                    "Nations in and around Southeast Europe.", null,
                    R.drawable.icon, R.raw.map_image_store_southeast_europe, true, false);
        } else if ("com.obsabex.maps.south_seas".equals(sku)) {
            item = new CatalogItem(sku, "south_seas", "South Seas", "A battle on the seas!", null,
                    R.drawable.icon, R.raw.map_image_store_south_seas, true, false);
        } else if ("com.obsabex.maps.tropica".equals(sku)) {
            item = new CatalogItem(sku, "tropica", "Tropica", "A battle in the Tropics!", null,
                    R.drawable.icon, R.raw.map_image_store_tropica, true, false);
        } else if ("com.obsabex.maps.vikings".equals(sku)) {
            item = new CatalogItem(sku, "vikings", "Vikings",
                    "The Viking Age! Whirlpools let you quickly travel across the map.", null,
                    R.drawable.icon, R.raw.map_image_store_vikings, true, false);
        } else if ("com.obsabex.maps.india".equals(sku)) {
            // India is the last paid map in this chain but sits fourth in mapSkus. Branch order
            // only affects how many comparisons a lookup makes.
            item = new CatalogItem(sku, "india", "India",
                    "India and surrounding areas.", null,
                    R.drawable.icon, R.raw.map_image_store_india, true, false);
        } else if ("com.obsabex.multiplayer.moregames".equals(sku)) {
            // Not a map. It is not ownable, so it never shows as purchased and its row stays
            // enabled. Its image id of -1 makes CatalogAdapter hide the image view. Its id is a
            // display string, which skuForId does not map.
            item = new CatalogItem(sku, "More Games", "More Games",
                    "For $1, play up to 8 games at once for 30 days.", null,
                    R.drawable.icon, -1, false, false);
        } else if ("android.test.item_unavailable".equals(sku)) {
            // Skip unavailable test item.
            item = null;

        //
        // Now for free items
        //

        } else if ("com.obsabex.maps.caribbean".equals(sku)) {
            // Free maps: ownable is false and free is true, so CatalogAdapter shows a disabled,
            // italic Free button without consulting the inventory, while the row itself stays
            // enabled.
            item = new CatalogItem(sku, "caribbean", "Caribbean",
                    "The lands around and about the Caribbean.", null,
                    R.drawable.icon, R.raw.map_image_store_caribbean, false, true);
        } else if ("com.obsabex.maps.earth".equals(sku)) {
            item = new CatalogItem(sku, "earth", "Earth", "Our home.", null,
                    R.drawable.icon, R.raw.map_image_store_earth, false, true);
        } else if ("com.obsabex.maps.earth-antarctica".equals(sku)) {
            item = new CatalogItem(sku, "earth-antarctica", "Earth + Antarctica",
                    "Antarctica adds a new twist on the earth map.", null,
                    R.drawable.icon, R.raw.map_image_store_earth_antarctica, false, true);
        } else if ("com.obsabex.maps.greece".equals(sku)) {
            item = new CatalogItem(sku, "greece", "Greece",
                    "The lands around ancient Greece.", null,
                    R.drawable.icon, R.raw.map_image_store_greece, false, true);
        } else if ("com.obsabex.maps.japan".equals(sku)) {
            item = new CatalogItem(sku, "japan", "Japan",
                    "Winds let you travel around the map quickly.", null,
                    R.drawable.icon, R.raw.map_image_store_japan, false, true);
        } else if ("com.obsabex.maps.persia".equals(sku)) {
            item = new CatalogItem(sku, "persia", "Persia",
                    "The lands of the Persian Empire.", null,
                    R.drawable.icon, R.raw.map_image_store_persia, false, true);
        } else if ("com.obsabex.maps.rome".equals(sku)) {
            item = new CatalogItem(sku, "rome", "Rome",
                    "The lands of the Roman Empire.", null,
                    R.drawable.icon, R.raw.map_image_store_rome, false, true);
        } else if ("com.obsabex.maps.silk-road".equals(sku)) {
            // This is the last free map. As with earth-antarctica, the image resource name uses an
            // underscore where the SKU and id use a hyphen.
            item = new CatalogItem(sku, "silk-road", "Silk Road",
                    "The Silk Road.", null,
                    R.drawable.icon, R.raw.map_image_store_silk_road, false, true);

        } else if ("com.obsabex.landrule.donations.wallpapermaps".equals(sku)) {
            // Neither ownable nor free, so it always renders in the buy state with an enabled row.
            // Its empty id maps to nothing in skuForId. Its empty custom label is never reached,
            // because that check needs ownership. Its image reuses the earth store picture.
            item = new CatalogItem(sku, "", "Landrule Map Wallpapers", "", "",
                    R.drawable.icon, R.raw.map_image_store_earth, false, false);

        } else {
            // Unknown SKUs are logged and yield null, so callers building lists must drop null
            // results. The test SKU above also returns null, but without logging.
            Logger.warn("BillingCatalogConsts", "Unknown item supplied: ["+sku+"].");
            item = null;
        }

        // Single exit: item is assigned on every branch, as the final local requires.
        return item;
    }

    /**
     * Maps a short id back to its SKU, e.g. "earth-antarctica" gives
     * "com.obsabex.maps.earth-antarctica". A null, empty or unlisted id gives null; "More Games"
     * has no mapping.
     */
    public static final String skuForId(String id) {
        // isEmpty covers both null and empty input, so equals is never called on a null id.
        if (!TextUtils.isEmpty(id)) {
            // Each branch returns the map SKU prefix followed by the id unchanged, so this inverts
            // createItem's id for every map it builds, kaladon included.
            if (id.equals("british_isles")) {
                return "com.obsabex.maps.british_isles";
            } else if (id.equals("camelot")) {
                return "com.obsabex.maps.camelot";
            } else if (id.equals("european_strongholds")) {
                return "com.obsabex.maps.european_strongholds";
            } else if (id.equals("islandia")) {
                return "com.obsabex.maps.islandia";
            } else if (id.equals("india")) {
                return "com.obsabex.maps.india";
            } else if (id.equals("islandia")) {
                return "com.obsabex.maps.islandia";
            } else if (id.equals("isthmus")) {
                return "com.obsabex.maps.isthmus";
            } else if (id.equals("kaladon")) {
                return "com.obsabex.maps.kaladon";
            } else if (id.equals("magna")) {
                return "com.obsabex.maps.magna";
            } else if (id.equals("new_england")) {
                return "com.obsabex.maps.new_england";
            } else if (id.equals("north_america")) {
                return "com.obsabex.maps.north_america";
            } else if (id.equals("north_sea")) {
                return "com.obsabex.maps.north_sea";
            } else if (id.equals("rivena")) {
                return "com.obsabex.maps.rivena";
            } else if (id.equals("river_forts")) {
                return "com.obsabex.maps.river_forts";
            } else if (id.equals("seahall")) {
                return "com.obsabex.maps.seahall";
            } else if (id.equals("south_america")) {
                return "com.obsabex.maps.south_america";
            } else if (id.equals("southeast_europe")) {
                return "com.obsabex.maps.southeast_europe";
            } else if (id.equals("south_seas")) {
                return "com.obsabex.maps.south_seas";
            } else if (id.equals("tropica")) {
                return "com.obsabex.maps.tropica";
            } else if (id.equals("vikings")) {
                return "com.obsabex.maps.vikings";
            } else if (id.equals("caribbean")) {
                return "com.obsabex.maps.caribbean";
            } else if (id.equals("earth")) {
                return "com.obsabex.maps.earth";
            } else if (id.equals("earth-antarctica")) {
                return "com.obsabex.maps.earth-antarctica";
            } else if (id.equals("greece")) {
                return "com.obsabex.maps.greece";
            } else if (id.equals("japan")) {
                return "com.obsabex.maps.japan";
            } else if (id.equals("persia")) {
                return "com.obsabex.maps.persia";
            } else if (id.equals("rome")) {
                return "com.obsabex.maps.rome";
            } else if (id.equals("silk-road")) {
                return "com.obsabex.maps.silk-road";
            }
        }
        // The wallpaper entry's empty id also ends here, as does any id that differs only in case,
        // since matching uses exact equals.
        return null;
    }
}
