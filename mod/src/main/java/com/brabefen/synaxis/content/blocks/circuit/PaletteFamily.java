/*
 * Lists the palette's groups; entries sort by this declaration order, and each label's translation
 * key comes from the lower-cased constant name.
 */
package com.brabefen.synaxis.content.blocks.circuit;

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
        return SynaxisUiText.text("circuit.palette.family." + name().toLowerCase(java.util.Locale.ROOT));
    }
}
