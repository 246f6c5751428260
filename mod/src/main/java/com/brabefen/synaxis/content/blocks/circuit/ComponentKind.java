/*
 * Lists the circuit editor's component kinds, each with a translation key for its label, a prefix
 * string and a palette flag. The flag is true for every kind except COMPONENT.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import net.minecraft.network.chat.Component;

enum ComponentKind {
    PUBLIC_INPUT("circuit.component.public_input", "in", true),
    PUBLIC_OUTPUT("circuit.component.public_output", "out", true),
    REAL_CONSTANT("circuit.component.real_constant", "real_constant", true),
    COMPONENT("circuit.component.generic", "node", false);

    private final String labelKey;
    private final String prefix;
    private final boolean palette;

    ComponentKind(String labelKey, String prefix, boolean palette) {
        this.labelKey = labelKey;
        this.prefix = prefix;
        this.palette = palette;
    }

    /**
     * Resolves the translation key through SynaxisUiText on every call instead of caching a
     * Component.
     */
    Component label() {
        return SynaxisUiText.text(labelKey);
    }

    String prefix() {
        return prefix;
    }

    boolean palette() {
        return palette;
    }
}
