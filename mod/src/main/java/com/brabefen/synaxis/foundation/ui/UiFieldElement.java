/*
 * Immutable description of a control bound to a state key: its placement, texts, control type,
 * optional command, display hints, option set and vector accessor.
 */
package com.brabefen.synaxis.foundation.ui;

import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.ui.vector.Vector3Access;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record UiFieldElement(
    String page,
    String group,
    String id,
    Component label,
    Optional<Component> tooltip,
    Optional<Component> labelTooltip,
    Optional<Component> valueTooltip,
    UiControlType type,
    StateKey<?> key,
    Optional<CommandKey<?>> command,
    UiDisplayOptions display,
    Optional<OptionSet<?>> options,
    Optional<Vector3Access<?>> vectorAccess
) implements UiElementDef {}
