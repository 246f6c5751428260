/*
 * Shared palette and texture factory for the constraint anchor UI. Every background and button
 * state is a rounded SDF rectangle with the same gray border, 2 corner radius and stroke 1, and
 * only the fill color differs.
 */
package com.brabefen.synaxis.content.blocks.constraintanchor.ui;

import com.lowdragmc.lowdraglib2.gui.ColorPattern;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture;

final class ConstraintAnchorUiStyle {
    static final int TEXT_COLOR = ColorPattern.WHITE.color;
    static final int ROOT_COLOR = ColorPattern.BLACK.color;
    static final int PANEL_COLOR = ColorPattern.SEAL_BLACK.color;
    /**
     * Used both behind text fields and behind the panel's non-bare labels.
     */
    static final int FIELD_COLOR = ColorPattern.DARK_GRAY.color;
    static final int BORDER_COLOR = ColorPattern.GRAY.color;
    /**
     * The panel's text buttons use these three fills for their base, hover and pressed textures.
     */
    static final int BUTTON_COLOR = ColorPattern.DARK_GRAY.color;
    static final int BUTTON_HOVER_COLOR = ColorPattern.T_BLUE.color;
    static final int BUTTON_PRESSED_COLOR = ColorPattern.T_DARK_GRAY.color;

    private ConstraintAnchorUiStyle() {
    }

    static IGuiTexture rootBackground() {
        return rounded(ROOT_COLOR);
    }

    static IGuiTexture panelBackground() {
        return rounded(PANEL_COLOR);
    }

    static IGuiTexture fieldBackground() {
        return rounded(FIELD_COLOR);
    }

    static IGuiTexture buttonTexture(int fill) {
        return rounded(fill);
    }

    private static IGuiTexture rounded(int fill) {
        return SDFRectTexture.of(fill)
            .setBorderColor(BORDER_COLOR)
            .setRadius(2f)
            .setStroke(1f);
    }
}
