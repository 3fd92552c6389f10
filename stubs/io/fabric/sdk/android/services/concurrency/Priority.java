// Stand-in for io.fabric.sdk.android.services.concurrency.Priority (Fabric SDK, not served by any
// registry). The project only passes LOW.ordinal() and IMMEDIATE.ordinal() as the level of
// Crashlytics.getInstance().core.log(int, String, String).
package io.fabric.sdk.android.services.concurrency;

/**
 * Importance of a message, lowest first.
 */
public enum Priority {
    LOW,
    /**
     * Fabric has NORMAL and HIGH before this.
     */
    IMMEDIATE
}
