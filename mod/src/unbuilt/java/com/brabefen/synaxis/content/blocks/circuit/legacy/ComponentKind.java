/*
 * Lists the kinds of node the legacy circuit editor knows. Each kind carries a translation key for
 * its label, a short string returned by prefix(), and a palette flag that is true for every kind
 * except the generic COMPONENT.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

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
