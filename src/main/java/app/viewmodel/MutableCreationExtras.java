package app.viewmodel;

import runtime.Checks;
import runtime.ConstructorMarker;

public final class MutableCreationExtras extends CreationExtras {

    public MutableCreationExtras() {
        this(null, 1, null);
    }

    /**
     * Default-argument bridge: bit 1 of mask means initialExtras was not passed, and the empty
     * extras are used instead.
     */
    public MutableCreationExtras(CreationExtras initialExtras, int mask, ConstructorMarker marker) {
        this((mask & 1) != 0 ? CreationExtras.Empty.INSTANCE : initialExtras);
    }

    public MutableCreationExtras(CreationExtras initialExtras) {
        Checks.checkNotNullParameter(initialExtras, "initialExtras");
        getMap().putAll(initialExtras.getMap());
    }

    public final void putExtra(CreationExtras.Key key, Object value) {
        Checks.checkNotNullParameter(key, "key");
        // An existing entry for the same key is replaced.
        getMap().put(key, value);
    }
}
