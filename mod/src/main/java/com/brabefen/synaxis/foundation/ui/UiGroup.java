/*
 * Named, labelled group of element definitions, holding an unmodifiable copy of the given list.
 */
package com.brabefen.synaxis.foundation.ui;

import java.util.List;

import net.minecraft.network.chat.Component;

public record UiGroup(
        String name,
        Component label,
        List<UiElementDef> elements
) {
    public UiGroup {
        elements = List.copyOf(elements);
    }
}
