/*
 * Definition of an action element: its page, group, id, label and tooltip, and an optional command
 * keyed on Unit, so it takes no value.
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
        Optional<CommandKey<Unit>> command,
        UiDisplayOptions display
) implements UiElementDef {
}
