/*
 * Immutable record for a clickable action in a settings schema: its page, group and id, label and
 * tooltips, an optional command, and display options.
 */
package com.brabefen.synaxis.foundation.ui;

import com.brabefen.synaxis.foundation.command.CommandKey;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record UiActionElement(
    String page,
    String group,
    String id,
    Component label,
    Optional<Component> tooltip,
    Optional<Component> labelTooltip,
    Optional<Component> valueTooltip,
    Optional<CommandKey<Unit>> command,
    UiDisplayOptions display
) implements UiElementDef {}
