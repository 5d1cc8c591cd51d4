/*
 * Returns a new, empty, mutable HashSet on every call and never reads the context. Callers that
 * merge it with live purchases therefore get only the live ones.
 */
package app.store;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Read-only fallback for ownership, asked after the live purchases: the skus recorded on the
 * device. The older version's record (billing.PBlob) is encrypted with a key this version does not
 * hold, and nothing in this version writes one, so it yields an empty set. It grants nothing by
 * itself.
 */
public abstract class SkuStore {

    public static Set<String> loadSkus(Context context) {
        return new HashSet<String>();
    }
}
