/*
 * Static factories giving the Luacuit panels a shared look: constants for row height, gap, and
 * text and syntax colours, plus builders for buttons, labels, text fields and rounded-rectangle
 * backgrounds. Each call builds new elements and new textures, so callers can resize or restyle
 * what they get without affecting other users. Every label builder goes through textLabel, which
 * fixes the font size and text colour; the builders differ in alignment, wrapping and whether a
 * bordered display background is drawn.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.data.Vertical;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.brabefen.synaxis.foundation.ui.ldlib.SynaxisGuiTextures;

final class LuacuitUiElements {

    static final float ROW_HEIGHT = 14.0F;
    static final float GAP = 4.0F;

    static final int TEXT_COLOR = 0xFF27324A;
    static final int KEYWORD_COLOR = 0xFF8D4F14;

    private LuacuitUiElements() {
    }

    /**
     * The three states share a 2-pixel radius and 1-pixel stroke; hover is lighter and pressed is
     * darker than the base fill, and the text is centred both ways at font size 8 without shadow.
     */
    static Button textButton(net.minecraft.network.chat.Component text) {
        Button button = new Button();
        button.setText(text);
        button.buttonStyle(style -> style
                .baseTexture(buttonTexture(0xFFE6EBF3, 0xFF76839F))
                .hoverTexture(buttonTexture(0xFFF1F5FB, 0xFF8A99B4))
                .pressedTexture(buttonTexture(0xFFD6DEE9, 0xFF62708A))
        );
        button.textStyle(style -> style
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0F)
                .textAlignHorizontal(Horizontal.CENTER)
                .textAlignVertical(Vertical.CENTER)
        );
        return button;
    }

    /**
     * A single-line label on the bordered display background whose overflowing text rolls while
     * hovered.
     */
    static Label valueLabel(Horizontal align) {
        return textLabel(align, TEXT_COLOR, false);
    }

    /**
     * Builds the normal label and then replaces its text style with wrapping and top alignment,
     * restating colour, font size and adaptive sizing so they keep the same values.
     */
    static Label multilineValueLabel(Horizontal align) {
        Label label = textLabel(align, TEXT_COLOR, false);
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.WRAP)
                .textColor(TEXT_COLOR)
                .textShadow(false)
                .fontSize(8.0F)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.TOP)
        );
        return label;
    }

    /**
     * Same as the value label but with an empty background texture, used for captions.
     */
    static Label bareLabel(Horizontal align) {
        return textLabel(align, TEXT_COLOR, true);
    }

    /**
     * A transparent left-aligned caption sized to the given width and one row high.
     */
    static Label fieldLabel(net.minecraft.network.chat.Component text, float width) {
        Label label = bareLabel(Horizontal.LEFT);
        label.setText(text);
        label.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
        });
        return label;
    }

    /**
     * The field is one row (14) high with 2 pixels of horizontal and 1 of vertical padding inside
     * the white bordered background, and uses the input focus overlay.
     */
    static TextField textField(String id, float width, net.minecraft.network.chat.Component placeholder) {
        TextField textField = new TextField();
        textField.setId(id);
        textField.style(style -> style.backgroundTexture(whiteFieldBackground()));
        textField.textFieldStyle(style -> style
                .textColor(TEXT_COLOR)
                .cursorColor(TEXT_COLOR)
                .focusOverlay(SynaxisGuiTextures.inputFocusOverlay())
                .placeholder(placeholder)
                .textShadow(false)
                .fontSize(8.0F)
        );
        textField.layout(layout -> {
            layout.width(width);
            layout.height(ROW_HEIGHT);
            layout.paddingHorizontal(2.0F);
            layout.paddingVertical(1.0F);
        });
        return textField;
    }

    /**
     * A new white rounded rectangle with a grey-blue 1-pixel border and 2-pixel radius on every
     * call.
     */
    static com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture whiteFieldBackground() {
        return com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture.of(0xFFFFFFFF)
                .setBorderColor(0xFF66718D)
                .setRadius(2.0F)
                .setStroke(1.0F);
    }

    /**
     * Same border and radius as the field background, with a light grey-blue fill.
     */
    static com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture panelBackground() {
        return com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture.of(0xFFF2F5FA)
                .setBorderColor(0xFF66718D)
                .setRadius(2.0F)
                .setStroke(1.0F);
    }

    /**
     * Slightly darker fill and border than the panel background; drawn behind every non-bare
     * label.
     */
    static com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture displayBackground() {
        return com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture.of(0xFFE9EEF5)
                .setBorderColor(0xFF78839D)
                .setRadius(2.0F)
                .setStroke(1.0F);
    }

    /**
     * An empty element styled like a text field and sized to one row at the given width.
     */
    static UIElement fieldBox(float width) {
        return new UIElement()
                .layout(layout -> {
                    layout.width(width);
                    layout.height(ROW_HEIGHT);
                })
                .style(style -> style.backgroundTexture(whiteFieldBackground()));
    }

    /**
     * Labels start with empty text and clip their contents; the bare flag only switches the
     * background between none and the display background.
     */
    private static Label textLabel(Horizontal align, int color, boolean bare) {
        Label label = new Label();
        label.setText(net.minecraft.network.chat.Component.empty());
        label.style(style -> style
                .backgroundTexture(bare ? com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture.EMPTY : displayBackground())
                .overflowVisible(false)
        );
        label.textStyle(style -> style
                .adaptiveWidth(false)
                .adaptiveHeight(false)
                .textWrap(TextWrap.HOVER_ROLL)
                .rollSpeed(1.0F)
                .textColor(color)
                .textShadow(false)
                .fontSize(8.0F)
                .textAlignHorizontal(align)
                .textAlignVertical(Vertical.CENTER)
        );
        return label;
    }

    /**
     * Shared shape for button textures, varying only the fill and border colours.
     */
    private static com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture buttonTexture(int fill, int border) {
        return com.lowdragmc.lowdraglib2.gui.texture.SDFRectTexture.of(fill)
                .setBorderColor(border)
                .setRadius(2.0F)
                .setStroke(1.0F);
    }

    /**
     * Colours for comments, strings and numbers, used by the script editor's syntax styling.
     */
    static final int COMMENT_COLOR = 0xFF6F778B;
    static final int STRING_COLOR = 0xFF2C6F47;
    static final int NUMBER_COLOR = 0xFF2B6298;

}
