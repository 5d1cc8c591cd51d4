package ui.tagging;

import android.view.View;

public abstract class ViewTagHelper {
    /**
     * Replaces any value already stored on this view under the same key.
     */
    public static void setTagValue(View tagImpl, TagValue tag) {
        tagImpl.setTag(TagIds.viewTagKey, tag);
    }
}
