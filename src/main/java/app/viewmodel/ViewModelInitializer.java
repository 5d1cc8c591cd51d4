/*
 * Pairs a view model class with the one-argument function that builds it, rejecting a null for
 * either; InitializerViewModelFactory matches on the class and calls the function with creation
 * extras.
 */
package app.viewmodel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializer {
    private final Class clazz;
    private final Function1 initializer;

    public final Class getClazz() {
        return this.clazz;
    }

    public final Function1 getInitializer() {
        return this.initializer;
    }

    public ViewModelInitializer(Class clazz, Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.clazz = clazz;
        this.initializer = initializer;
    }
}
