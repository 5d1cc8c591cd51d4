/*
 * A CreationExtras whose map can be filled after construction: it starts with a copy of other
 * extras' entries, and putExtra adds or replaces a key's value.
 */
package app.viewmodel;

import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableCreationExtras extends CreationExtras {

    public MutableCreationExtras() {
        this(null, 1, null);
    }

    public MutableCreationExtras(CreationExtras initialExtras, int mask, DefaultConstructorMarker marker) {
        // Bit 0 of mask means initialExtras was omitted, so the empty extras are used instead.
        this((mask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
    }

    public final void putExtra(CreationExtras.Key key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Putting an existing key replaces its earlier value.
        getMap$lifecycle_viewmodel_release().put(key, value);
    }

    // CreationExtras.get is abstract in the library; the value stored by putExtra is returned.
    @Override
    public Object get(CreationExtras.Key key) {
        return getMap$lifecycle_viewmodel_release().get(key);
    }
}
