/*
 * Empty, so prepare can be called on any version without effect.
 */
package compat;

/**
 * Step before a notification channel is made (Android 8.0 and later). The platform needs nothing
 * prepared, so this does nothing.
 */
public abstract class NotificationSetup {

    public static void prepare() {
    }
}
