// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.Label: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** An element showing a text; it keeps the text and its text style. */
public class Label extends UIElement {
    private Component text;
    private final TextStyle textStyle = new TextStyle();

    public Label() {
    }

    public Label setText(Component text) {
        this.text = text;
        return this;
    }

    public Component getText() {
        return text;
    }

    public Label textStyle(Consumer<TextStyle> setter) {
        setter.accept(textStyle);
        return this;
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    // ---- fluent setters returning this element type ----

    @Override
    public Label setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Label addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Label removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Label layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public Label style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public Label setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Label setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Label setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Label addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public Label addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
