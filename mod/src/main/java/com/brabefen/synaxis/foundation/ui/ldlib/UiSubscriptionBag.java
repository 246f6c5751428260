/*
 * Collects the closeable listener handles of one UI and closes them together. The bag is added as
 * a hidden, zero-size internal child of a root element, so removing it from the tree runs
 * onRemoved and closes every handle it holds. Once closed, it stays closed.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.brabefen.synaxis.Synaxis;

import java.util.ArrayList;
import java.util.List;

public final class UiSubscriptionBag extends UIElement {
    private final List<AutoCloseable> subscriptions = new ArrayList<>();
    private boolean closed;

    private UiSubscriptionBag() {
        setId("synaxis_subscription_bag");
        markAsInternal();
        setDisplay(false);
        layout(layout -> {
            layout.width(0f);
            layout.height(0f);
        });
    }

    public static UiSubscriptionBag attachTo(UIElement root) {
        UiSubscriptionBag bag = new UiSubscriptionBag();
        root.addChild(bag);
        return bag;
    }

    public void add(AutoCloseable subscription) {
        if (subscription == null) {
            return;
        }
        // Anything added after closing is closed at once, so a late listener does not stay
        // registered.
        if (closed) {
            close(subscription);
            return;
        }
        subscriptions.add(subscription);
    }

    public void closeAll() {
        if (closed) {
            return;
        }
        closed = true;
        // The list is emptied before the handles are closed. close logs each failure, so one bad
        // handle does not stop the rest.
        List<AutoCloseable> snapshot = List.copyOf(subscriptions);
        subscriptions.clear();
        snapshot.forEach(UiSubscriptionBag::close);
    }

    @Override
    protected void onRemoved() {
        closeAll();
        super.onRemoved();
    }

    private static void close(AutoCloseable subscription) {
        try {
            subscription.close();
        } catch (Exception exception) {
            Synaxis.LOGGER.warn("Failed to close UI subscription", exception);
        }
    }
}
