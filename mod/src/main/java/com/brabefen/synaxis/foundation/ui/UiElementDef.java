/*
 * Common read view over field and action elements, sealed so a switch over UiFieldElement and
 * UiActionElement covers every kind.
 */
package com.brabefen.synaxis.foundation.ui;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public sealed interface UiElementDef permits UiFieldElement, UiActionElement {
    String page();

    String group();

    String id();

    Component label();

    Optional<Component> tooltip();

    Optional<Component> labelTooltip();

    Optional<Component> valueTooltip();

    UiDisplayOptions display();
}
