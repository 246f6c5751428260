// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.Button: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * A clickable element with a text label and optional icons. click() runs the click listener and
 * sends a "click" event, as the UI does when the mouse is released over an active button.
 */
public class Button extends UIElement {
    /** The button's textures per state. */
    public static class ButtonStyle {
        private IGuiTexture baseTexture = IGuiTexture.EMPTY;
        private IGuiTexture hoverTexture = IGuiTexture.EMPTY;
        private IGuiTexture pressedTexture = IGuiTexture.EMPTY;

        public ButtonStyle baseTexture(IGuiTexture texture) { this.baseTexture = texture; return this; }
        public ButtonStyle hoverTexture(IGuiTexture texture) { this.hoverTexture = texture; return this; }
        public ButtonStyle pressedTexture(IGuiTexture texture) { this.pressedTexture = texture; return this; }

        public IGuiTexture baseTexture() { return baseTexture; }
        public IGuiTexture hoverTexture() { return hoverTexture; }
        public IGuiTexture pressedTexture() { return pressedTexture; }
    }

    public final Label text = new Label();
    private final ButtonStyle buttonStyle = new ButtonStyle();
    private final List<IGuiTexture> preIcons = new ArrayList<>();
    private final List<IGuiTexture> postIcons = new ArrayList<>();
    private UIEventListener onClick;

    public Button() {
        addChild(text);
    }

    public Button setText(Component text) {
        if (this.text.getParent() != this) {
            addChild(this.text);
        }
        this.text.setText(text);
        return this;
    }

    public Component getText() {
        return text.getText();
    }

    /** Removes the text label, for icon-only buttons. */
    public Button noText() {
        removeChild(text);
        return this;
    }

    public Button textStyle(Consumer<TextStyle> setter) {
        text.textStyle(setter);
        return this;
    }

    public TextStyle getTextStyle() {
        return text.getTextStyle();
    }

    public Button buttonStyle(Consumer<ButtonStyle> setter) {
        setter.accept(buttonStyle);
        return this;
    }

    public ButtonStyle getButtonStyle() {
        return buttonStyle;
    }

    public Button addPreIcon(IGuiTexture icon) {
        preIcons.add(icon);
        return this;
    }

    public Button addPostIcon(IGuiTexture icon) {
        postIcons.add(icon);
        return this;
    }

    public List<IGuiTexture> getPreIcons() {
        return Collections.unmodifiableList(preIcons);
    }

    public List<IGuiTexture> getPostIcons() {
        return Collections.unmodifiableList(postIcons);
    }

    public Button setOnClick(UIEventListener onClick) {
        this.onClick = onClick;
        return this;
    }

    public UIEventListener getOnClick() {
        return onClick;
    }

    /** Clicks the button with the left mouse button. */
    public void click() {
        click(0);
    }

    /** Clicks the button: nothing happens while it is inactive. */
    public void click(int mouseButton) {
        if (!isActive()) {
            return;
        }
        var event = new UIEvent("click", this);
        event.button = mouseButton;
        if (onClick != null) {
            onClick.onUIEvent(event);
        }
        if (!event.isPropagationStopped()) {
            dispatchEvent(event);
        }
    }

    // ---- fluent setters returning this element type ----

    @Override
    public Button setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Button addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Button removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Button layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public Button style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public Button setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Button setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Button setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Button addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public Button addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
