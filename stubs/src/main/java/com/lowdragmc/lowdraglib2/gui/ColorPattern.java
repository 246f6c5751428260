// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ColorPattern: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui;

/** Named ARGB colours. */
public enum ColorPattern {
    WHITE(0xFFFFFFFF),
    BLACK(0xFF000000),
    GRAY(0xFF808080),
    DARK_GRAY(0xFF404040),
    SEAL_BLACK(0xFF1E1E1E),
    SLATE_PLUM(0xFF4B3F5C),
    BLUE(0xFF3C8CE7),
    T_BLUE(0x883C8CE7),
    T_DARK_GRAY(0x88404040);

    public final int color;

    ColorPattern(int color) {
        this.color = color;
    }
}
