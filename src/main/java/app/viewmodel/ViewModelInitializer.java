package app.viewmodel;

import functions.UnaryFunction;

import runtime.Checks;

/**
 * Pairs a class with the function that builds it; the factory compares this class against the one
 * requested.
 */
public final class ViewModelInitializer {
    private final Class clazz;
    private final UnaryFunction initializer;

    public final Class getClazz() {
        return this.clazz;
    }

    public final UnaryFunction getInitializer() {
        return this.initializer;
    }

    public ViewModelInitializer(Class clazz, UnaryFunction initializer) {
        Checks.checkNotNullParameter(clazz, "clazz");
        Checks.checkNotNullParameter(initializer, "initializer");
        this.clazz = clazz;
        this.initializer = initializer;
    }
}
