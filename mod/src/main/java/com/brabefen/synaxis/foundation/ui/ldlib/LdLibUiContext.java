/*
 * Carries the block entity, ModularUI, root element, subscription bag and an id-to-element map for
 * behaviors. The map is copied into an immutable one, so later changes to the caller's map are not
 * seen, and null keys or values are rejected.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;

import java.util.Map;
import java.util.Optional;

public record LdLibUiContext(
    NetworkBlockEntityAccess blockEntity,
    ModularUI modularUI,
    UIElement root,
    UiSubscriptionBag subscriptions,
    Map<String, UIElement> elements
) {
    public LdLibUiContext {
        elements = Map.copyOf(elements);
    }

    public Optional<UIElement> element(String id) {
        return Optional.ofNullable(elements.get(id));
    }

    public <T extends UIElement> Optional<T> element(String id, Class<T> type) {
        UIElement element = elements.get(id);
        // An unknown id or an element of another class gives empty rather than an exception.
        if (type.isInstance(element)) {
            return Optional.of(type.cast(element));
        }
        return Optional.empty();
    }
}
