// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** An on/off switch with an optional text. setOn with notify runs the change listener. */
public class Toggle extends UIElement {
    /** The toggle's textures, kept as values. */
    public static class ToggleStyle {
        /**
         * These textures are only stored; nothing in this stub draws them, unlike LDLib2's toggle,
         * which renders its base, hover and mark states with them.
         */
        private IGuiTexture baseTexture = IGuiTexture.EMPTY;
        private IGuiTexture hoverTexture = IGuiTexture.EMPTY;
        private IGuiTexture markTexture = IGuiTexture.EMPTY;
        private IGuiTexture unmarkTexture = IGuiTexture.EMPTY;

        public ToggleStyle baseTexture(IGuiTexture texture) { this.baseTexture = texture; return this; }
        public ToggleStyle hoverTexture(IGuiTexture texture) { this.hoverTexture = texture; return this; }
        public ToggleStyle markTexture(IGuiTexture texture) { this.markTexture = texture; return this; }
        public ToggleStyle unmarkTexture(IGuiTexture texture) { this.unmarkTexture = texture; return this; }

        public IGuiTexture baseTexture() { return baseTexture; }
        public IGuiTexture hoverTexture() { return hoverTexture; }
        public IGuiTexture markTexture() { return markTexture; }
        public IGuiTexture unmarkTexture() { return unmarkTexture; }
    }

    public final Label text = new Label();
    private final ToggleStyle toggleStyle = new ToggleStyle();
    private boolean on;
    private Consumer<Boolean> onToggleChanged;

    public Toggle() {
        addChild(text);
        addEventListener("mouseUp", event -> {
            if (isActive()) {
                setOn(!on, true);
            }
        });
    }

    public Toggle setText(Component text) {
        if (this.text.getParent() != this) {
            addChild(this.text);
        }
        this.text.setText(text);
        return this;
    }

    public Toggle noText() {
        removeChild(text);
        return this;
    }

    public Toggle setOn(boolean on) {
        return setOn(on, true);
    }

    public Toggle setOn(boolean on, boolean notify) {
        boolean changed = this.on != on;
        this.on = on;
        if (notify && changed && onToggleChanged != null) {
            onToggleChanged.accept(on);
        }
        return this;
    }

    public boolean isOn() {
        return on;
    }

    public Toggle setOnToggleChanged(Consumer<Boolean> onToggleChanged) {
        this.onToggleChanged = onToggleChanged;
        return this;
    }

    public Toggle toggleStyle(Consumer<ToggleStyle> setter) {
        setter.accept(toggleStyle);
        return this;
    }

    public ToggleStyle getToggleStyle() {
        return toggleStyle;
    }

    // ---- fluent setters returning this element type ----

    @Override
    public Toggle setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Toggle addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Toggle removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Toggle layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public Toggle style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public Toggle setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Toggle setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Toggle setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Toggle addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public Toggle addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
