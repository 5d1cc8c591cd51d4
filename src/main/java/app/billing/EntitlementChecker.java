/*
 * Store ownership query, where isEntitled falls back to isOwned unless an implementation overrides
 * it.
 */
package app.billing;

/**
 * Answers whether the user owns a store item; the store adapters read it to show the purchased
 * state.
 */
public interface EntitlementChecker {

    boolean isOwned(String sku);

    default boolean isEntitled(String sku) {
        return isOwned(sku);
    }
}
