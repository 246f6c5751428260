// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.CodeEditor: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import com.lowdragmc.lowdraglib2.gui.ui.elements.codeeditor.language.StyleManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** A multi-line text editor. It keeps its lines; setValue with notify runs the value listeners. */
public class CodeEditor extends UIElement {
    /** The text area's settings, kept as values. */
    public static class TextAreaStyle {
        private Component placeholder;
        private boolean textShadow = true;
        private float fontSize = 9;
        private int cursorColor = 0xFFFFFFFF;
        private int textColor = 0xFFFFFFFF;
        private int errorColor = 0xFFFF0000;
        private ScrollDisplay horizontalScrollDisplay = ScrollDisplay.AUTO;
        private ScrollDisplay verticalScrollDisplay = ScrollDisplay.AUTO;
        private ScrollerMode viewMode = ScrollerMode.BOTH;
        private float lineSpacing;
        private IGuiTexture focusOverlay = IGuiTexture.EMPTY;

        public TextAreaStyle placeholder(Component placeholder) { this.placeholder = placeholder; return this; }
        public TextAreaStyle textShadow(boolean shadow) { this.textShadow = shadow; return this; }
        public TextAreaStyle fontSize(float size) { this.fontSize = size; return this; }
        public TextAreaStyle cursorColor(int color) { this.cursorColor = color; return this; }
        public TextAreaStyle textColor(int color) { this.textColor = color; return this; }
        public TextAreaStyle errorColor(int color) { this.errorColor = color; return this; }
        public TextAreaStyle horizontalScrollDisplay(ScrollDisplay display) { this.horizontalScrollDisplay = display; return this; }
        public TextAreaStyle verticalScrollDisplay(ScrollDisplay display) { this.verticalScrollDisplay = display; return this; }
        public TextAreaStyle viewMode(ScrollerMode mode) { this.viewMode = mode; return this; }
        public TextAreaStyle lineSpacing(float spacing) { this.lineSpacing = spacing; return this; }
        public TextAreaStyle focusOverlay(IGuiTexture texture) { this.focusOverlay = texture; return this; }

        public Component placeholder() { return placeholder; }
        public boolean textShadow() { return textShadow; }
        public float fontSize() { return fontSize; }
        public int cursorColor() { return cursorColor; }
        public int textColor() { return textColor; }
        public int errorColor() { return errorColor; }
        public ScrollDisplay horizontalScrollDisplay() { return horizontalScrollDisplay; }
        public ScrollDisplay verticalScrollDisplay() { return verticalScrollDisplay; }
        public ScrollerMode viewMode() { return viewMode; }
        public float lineSpacing() { return lineSpacing; }
        public IGuiTexture focusOverlay() { return focusOverlay; }
    }

    private String[] value = new String[0];
    private final List<Consumer<String[]>> valueListeners = new ArrayList<>();
    private final TextAreaStyle textAreaStyle = new TextAreaStyle();
    private StyleManager styleManager = new StyleManager();

    /**
     * This empty constructor registers no key or mouse listeners, so in this stub the lines change
     * only through setValue. LDLib2's editor takes typed input.
     */
    public CodeEditor() {
    }

    public CodeEditor setValue(String[] lines) {
        return setValue(lines, true);
    }

    public CodeEditor setValue(String[] lines, boolean notify) {
        this.value = lines == null ? new String[0] : lines.clone();
        if (notify) {
            for (Consumer<String[]> listener : List.copyOf(valueListeners)) {
                listener.accept(value.clone());
            }
        }
        return this;
    }

    public String[] getValue() {
        return value.clone();
    }

    public CodeEditor registerValueListener(Consumer<String[]> listener) {
        valueListeners.add(listener);
        return this;
    }

    public TextAreaStyle getTextAreaStyle() {
        return textAreaStyle;
    }

    /**
     * The style manager is only kept here; this stub never tokenizes or colours the lines with it,
     * unlike LDLib2's editor, which highlights code by token type.
     */
    public CodeEditor setStyleManager(StyleManager styleManager) {
        this.styleManager = styleManager;
        return this;
    }

    public StyleManager getStyleManager() {
        return styleManager;
    }

    // ---- fluent setters returning this element type ----

    @Override
    public CodeEditor setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public CodeEditor addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public CodeEditor removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public CodeEditor layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public CodeEditor style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public CodeEditor setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public CodeEditor setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public CodeEditor setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public CodeEditor addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public CodeEditor addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
