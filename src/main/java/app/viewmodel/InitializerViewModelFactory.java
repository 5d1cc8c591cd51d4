/*
 * Creates view models from a list of class-to-function pairs: the two-argument create scans every
 * ViewModelInitializer, calls the function of each whose class equals the requested one with the
 * creation extras, and returns the result. If none match, or the last match returns something that
 * is not a ViewModel, it throws IllegalArgumentException.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class InitializerViewModelFactory implements ViewModelProvider.Factory {

    private final ViewModelInitializer[] initializers;

    @Override
    public ViewModel create(Class modelClass) {
        return ViewModelProvider.Factory.super.create(modelClass);
    }

    public InitializerViewModelFactory(ViewModelInitializer... initializers) {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        // The array is kept as passed, so later changes the caller makes to it are seen by create.
        this.initializers = initializers;
    }

    @Override // androidx.lifecycle.ViewModelProvider.Factory
    public ViewModel create(Class modelClass, CreationExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        ViewModelInitializer[] initializers = this.initializers;
        int length = initializers.length;
        int index = 0;
        ViewModel viewModel = null;
        while (index < length) {
            ViewModelInitializer initializer = initializers[index];
            index++;
            // Class equality is exact; an initializer for a superclass or subclass does not match.
            if (Intrinsics.areEqual(initializer.getClazz(), modelClass)) {
                // The last matching initializer wins, even if it yields no view model.
                Object created = initializer.getInitializer().invoke(extras);
                viewModel = created instanceof ViewModel ? (ViewModel) created : null;
            }
        }
        if (viewModel != null) {
            return viewModel;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("No initializer set for given class ");
        sb.append(modelClass.getName());
        throw new IllegalArgumentException(sb.toString());
    }
}
