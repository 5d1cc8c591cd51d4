package app.util;

import java.util.Collections;
import java.util.Set;

import app.runtime.NullChecks;

abstract class SetUtils {
	public static final Set singletonSet(Object element) {
		// Immutable one-element set; a null element is allowed.
		Set set = Collections.singleton(element);
		NullChecks.checkExpressionNotNull(set, "singleton(element)");
		return set;
	}
}
