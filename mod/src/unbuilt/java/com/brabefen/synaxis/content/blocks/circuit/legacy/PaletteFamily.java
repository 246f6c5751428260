/*
 * Groups palette entries by family. Each family's label is looked up from its lowercased name, so
 * MEMORY uses "circuit.palette.family.memory", and declaration order sets the order in which
 * families sort.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.Locale;

import net.minecraft.network.chat.Component;

enum PaletteFamily {
    INTERFACE,
    CONSTANT,
    MATH,
    LOGIC,
    MEMORY,
    ROUTING,
    VECTOR;

    Component label() {
        return SynaxisUiText.text("circuit.palette.family." + name().toLowerCase(Locale.ROOT));
    }
}
