/*
 * Wraps one element in an immutable Set and asserts the result is non-null via Kotlin's
 * Intrinsics.
 */
package app.util;

import java.util.Collections;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

abstract class SetUtils {
	public static final Set singletonSet(Object element) {
		Set set = Collections.singleton(element);
		Intrinsics.checkNotNullExpressionValue(set, "singleton(element)");
		return set;
	}
}
