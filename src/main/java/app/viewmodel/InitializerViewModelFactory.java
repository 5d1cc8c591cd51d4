package app.viewmodel;

import androidx.lifecycle.a0_2;
import androidx.lifecycle.b0_2;
import androidx.lifecycle.z_2;

import runtime.Checks;

/**
 * Builds a view model by looking up the initializer registered for the requested class.
 */
public final class InitializerViewModelFactory implements a0_2.b_2 {

    private final ViewModelInitializer[] initializers;

    @Override
    public z_2 a(Class modelClass) {
        return b0_2.a(this, modelClass);
    }

    public InitializerViewModelFactory(ViewModelInitializer... initializers) {
        Checks.checkNotNullParameter(initializers, "initializers");
        // The array is kept without copying, so a caller passing an explicit array sees later
        // changes to it take effect.
        this.initializers = initializers;
    }

    @Override // androidx.lifecycle.a0_2.b_2
    public z_2 b(Class modelClass, CreationExtras extras) {
        Checks.checkNotNullParameter(modelClass, "modelClass");
        Checks.checkNotNullParameter(extras, "extras");
        ViewModelInitializer[] initializers = this.initializers;
        int length = initializers.length;
        int index = 0;
        z_2 viewModel = null;
        // Every initializer is visited rather than stopping at the first match, so the later of
        // duplicate registrations decides the result.
        while (index < length) {
            ViewModelInitializer initializer = initializers[index];
            index++;
            if (Checks.areEqual(initializer.getClazz(), modelClass)) {
                // The last matching initializer wins, even if it yields no view model.
                Object created = initializer.getInitializer().invoke(extras);
                viewModel = created instanceof z_2 ? (z_2) created : null;
            }
        }
        // No match and a non-matching result both leave null, which ends in an exception rather
        // than a null return.
        if (viewModel != null) {
            return viewModel;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("No initializer set for given class ");
        sb.append(modelClass.getName());
        throw new IllegalArgumentException(sb.toString());
    }
}
