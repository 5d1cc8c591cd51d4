/*
 * Stores a SavedStateRegistryOwner on a view under the shared key from TagIds.
 */
package ui.tagging;

import android.view.View;

import androidx.savedstate.SavedStateRegistryOwner;

public abstract class ViewTagHelper {
    public static void setTagValue(View tagImpl, SavedStateRegistryOwner tag) {
        tagImpl.setTag(TagIds.viewTagKey, tag);
    }
}
