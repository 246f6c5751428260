/*
 * Definition of an element bound to a state key. It records the control type, an optional command
 * and the display options. It also holds the option set or vector accessor that UiSchema fills for
 * OPTION and VECTOR3 controls; these stay empty unless they are set.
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
        UiControlType type,
        StateKey<?> key,
        Optional<CommandKey<?>> command,
        UiDisplayOptions display,
        Optional<OptionSet<?>> options,
        Optional<Vector3Access<?>> vectorAccess
) implements UiElementDef {
}
