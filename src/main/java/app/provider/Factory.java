/*
 * Provider subtype that declares no members of its own.
 */
package app.provider;

import app.inject.Provider;

public interface Factory<T> extends Provider<T> {
}
