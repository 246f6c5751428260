/*
 * Server-side callback that computes one session type's value from a UiSessionContext.
 */
package com.brabefen.synaxis.foundation.ui.session;

@FunctionalInterface
public interface UiSessionSnapshotProvider<T> {
    T snapshot(UiSessionContext context);
}
