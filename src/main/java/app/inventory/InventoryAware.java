/*
 * One-method interface through which a store list is handed the checker it reads.
 */
package app.inventory;

import app.billing.EntitlementChecker;

/**
 * A store list that shows the purchased state of its items from the inventory it is given.
 */
public interface InventoryAware {

    void setInventory(EntitlementChecker inventory);
}
