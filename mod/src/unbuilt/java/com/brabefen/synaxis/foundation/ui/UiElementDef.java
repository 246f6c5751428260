/*
 * Common view of UI element definitions. Being sealed, it is implemented only by field and action
 * elements, so a switch over it can be exhaustive.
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

    UiDisplayOptions display();
}
