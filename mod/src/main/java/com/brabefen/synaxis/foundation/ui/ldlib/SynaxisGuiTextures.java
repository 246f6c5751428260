/*
 * Each constant pairs an ARGB fill with a border colour, and every call to texture() or to a
 * static helper builds a fresh rounded-rectangle texture through rounded(). The static helpers use
 * the private colour constants for input fields, selectors, read-only displays and focus rings. No
 * texture is cached, so callers get separate objects.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;

/**
 * The Synaxis GUI textures, drawn as rounded rectangles: a fill and a 1px border. Each call builds
 * a new texture object. Focus overlays are a border with no fill.
 */
public enum SynaxisGuiTextures {
    /**
     * Constructor order is fill first, then border, here and in rounded().
     */
    TAB_BAR(0xFF2B2F38, 0xFF50586A),
    SIMPLE_BACKGROUND_QUARTER(0xFF383C44, 0xFF101216),
    TOOL(0xFF4D5360, 0xFF1E2127),
    TOOL_DOWN(0xFF6F7752, 0xFF1E2127),
    SMALL_BUTTON_YES(0xFF3E8E4A, 0xFF1E2127),
    SMALL_BUTTON_YES_PRESSED(0xFF2B6334, 0xFF1E2127),
    SMALL_BUTTON_RED(0xFFB03A3A, 0xFF1E2127),
    SMALL_BUTTON_GREEN(0xFF3E8E4A, 0xFF1E2127),
    SMALL_BUTTON_NO(0xFF4D5360, 0xFF1E2127),
    SMALL_BUTTON_SELECTION(0xFF3C8CE7, 0xFF1E2127);

    private static final int INPUT_FILL = 0xFFE4E8F0;
    private static final int INPUT_BORDER = 0xFF8A93A6;
    private static final int DISPLAY_FILL = 0xFF23262C;
    private static final int FOCUS_BORDER = 0xFF3C8CE7;

    private final int fill;
    private final int border;

    SynaxisGuiTextures(int fill, int border) {
        this.fill = fill;
        this.border = border;
    }

    public IGuiTexture texture() {
        return rounded(fill, border);
    }

    public static IGuiTexture inputBackground() {
        return rounded(INPUT_FILL, INPUT_BORDER);
    }

    /**
     * Returns the same colours as inputBackground. It is a separate method, so selectors can be
     * given other colours without touching input fields.
     */
    public static IGuiTexture selectorBackground() {
        return rounded(INPUT_FILL, INPUT_BORDER);
    }

    public static IGuiTexture displayBackground() {
        return rounded(DISPLAY_FILL, INPUT_BORDER);
    }

    public static IGuiTexture inputFocusOverlay() {
        // A fill of 0 has alpha 0, so only the focus border is drawn over the widget below.
        return rounded(0, FOCUS_BORDER);
    }

    public static IGuiTexture selectorFocusOverlay() {
        return rounded(0, FOCUS_BORDER);
    }

    /**
     * Sets the corner radius of 2 and the 1px stroke for every texture here, so changing them
     * restyles all of them at once.
     */
    private static IGuiTexture rounded(int fill, int border) {
        return SDFRectTexture.of(fill)
                .setBorderColor(border)
                .setRadius(2f)
                .setStroke(1f);
    }
}
