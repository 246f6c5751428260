/*
 * Named, labelled page of groups, holding an unmodifiable copy of the given list.
 */
package com.brabefen.synaxis.foundation.ui;

import java.util.List;

import net.minecraft.network.chat.Component;

public record UiPage(
        String name,
        Component label,
        List<UiGroup> groups
) {
    public UiPage {
        groups = List.copyOf(groups);
    }
}
