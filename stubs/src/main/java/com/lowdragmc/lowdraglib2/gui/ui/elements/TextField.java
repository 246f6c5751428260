// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.TextField: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/**
 * A one-line text input. It keeps its text; setText with notify runs the text responder. A
 * numbers-only range makes text that is not a number in the range invalid: such text is kept but
 * not passed to the responder.
 */
public class TextField extends UIElement {
    /** Colours, overlay, placeholder and font of the field, kept as values. */
    public static class TextFieldStyle {
        private int textColor = 0xFFFFFFFF;
        private int cursorColor = 0xFFFFFFFF;
        private int errorColor = 0xFFFF0000;
        private IGuiTexture focusOverlay = IGuiTexture.EMPTY;
        private Component placeholder;
        private boolean textShadow = true;
        private float fontSize = 9;

        public TextFieldStyle textColor(int color) { this.textColor = color; return this; }
        public TextFieldStyle cursorColor(int color) { this.cursorColor = color; return this; }
        public TextFieldStyle errorColor(int color) { this.errorColor = color; return this; }
        public TextFieldStyle focusOverlay(IGuiTexture texture) { this.focusOverlay = texture; return this; }
        public TextFieldStyle placeholder(Component placeholder) { this.placeholder = placeholder; return this; }
        public TextFieldStyle textShadow(boolean shadow) { this.textShadow = shadow; return this; }
        public TextFieldStyle fontSize(float size) { this.fontSize = size; return this; }

        public int textColor() { return textColor; }
        public int cursorColor() { return cursorColor; }
        public int errorColor() { return errorColor; }
        public IGuiTexture focusOverlay() { return focusOverlay; }
        public Component placeholder() { return placeholder; }
        public boolean textShadow() { return textShadow; }
        public float fontSize() { return fontSize; }
    }

    private String text = "";
    private Consumer<String> textResponder;
    private Predicate<String> validator = text -> true;
    private final TextFieldStyle textFieldStyle = new TextFieldStyle();

    /** GLFW key code of backspace. */
    private static final int KEY_BACKSPACE = 259;

    public TextField() {
        // Typed characters are always appended at the end and backspace drops only the last one.
        // This stub keeps no cursor or selection, so the cursor colour and focus overlay it stores
        // are never used. LDLib2's field edits at its cursor.
        addEventListener("charTyped", event -> {
            if (isActive()) {
                setText(text + event.codePoint, true);
                event.stopPropagation();
            }
        });
        addEventListener("keyDown", event -> {
            if (isActive() && event.keyCode == KEY_BACKSPACE && !text.isEmpty()) {
                setText(text.substring(0, text.length() - 1), true);
                event.stopPropagation();
            }
        });
    }

    public TextField setText(String text) {
        return setText(text, true);
    }

    public TextField setText(String text, boolean notify) {
        this.text = text == null ? "" : text;
        if (notify && textResponder != null && validator.test(this.text)) {
            textResponder.accept(this.text);
        }
        return this;
    }

    public String getText() {
        return text;
    }

    public boolean isTextValid() {
        return validator.test(text);
    }

    public TextField setTextResponder(Consumer<String> textResponder) {
        this.textResponder = textResponder;
        return this;
    }

    public TextField setTextValidator(Predicate<String> validator) {
        this.validator = validator == null ? text -> true : validator;
        return this;
    }

    public TextField textFieldStyle(Consumer<TextFieldStyle> setter) {
        setter.accept(textFieldStyle);
        return this;
    }

    public TextFieldStyle getTextFieldStyle() {
        return textFieldStyle;
    }

    private TextField numbersOnly(double min, double max, boolean integral) {
        return setTextValidator(value -> {
            try {
                double number = integral ? Long.parseLong(value.trim()) : Double.parseDouble(value.trim());
                return number >= min && number <= max;
            } catch (NumberFormatException e) {
                return false;
            }
        });
    }

    public TextField setNumbersOnlyByte(Byte min, Byte max) {
        return numbersOnly(min == null ? Byte.MIN_VALUE : min, max == null ? Byte.MAX_VALUE : max, true);
    }

    public TextField setNumbersOnlyShort(Short min, Short max) {
        return numbersOnly(min == null ? Short.MIN_VALUE : min, max == null ? Short.MAX_VALUE : max, true);
    }

    public TextField setNumbersOnlyInt(Integer min, Integer max) {
        return numbersOnly(min == null ? Integer.MIN_VALUE : min, max == null ? Integer.MAX_VALUE : max, true);
    }

    public TextField setNumbersOnlyLong(Long min, Long max) {
        return numbersOnly(min == null ? Long.MIN_VALUE : min, max == null ? Long.MAX_VALUE : max, true);
    }

    public TextField setNumbersOnlyFloat(Float min, Float max) {
        return numbersOnly(min == null ? -Float.MAX_VALUE : min, max == null ? Float.MAX_VALUE : max, false);
    }

    public TextField setNumbersOnlyDouble(Double min, Double max) {
        return numbersOnly(min == null ? -Double.MAX_VALUE : min, max == null ? Double.MAX_VALUE : max, false);
    }

    // ---- fluent setters returning this element type ----

    @Override
    public TextField setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public TextField addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public TextField removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public TextField layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public TextField style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public TextField setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public TextField setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public TextField setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public TextField addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public TextField addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
