// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.Selector: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * A drop-down choice among candidates. The preview shows the selected value through the candidate
 * UI provider; setValue with notify runs the value listener when the value changes.
 */
public class Selector<T> extends UIElement {
    /** Drop-down settings, kept as values. */
    public static class SelectorStyle {
        private IGuiTexture focusOverlay = IGuiTexture.EMPTY;
        private int maxItemCount = 5;
        private float scrollerViewHeight = 50;
        private boolean closeAfterSelect = true;

        public SelectorStyle focusOverlay(IGuiTexture texture) { this.focusOverlay = texture; return this; }
        public SelectorStyle maxItemCount(int count) { this.maxItemCount = count; return this; }
        public SelectorStyle scrollerViewHeight(float height) { this.scrollerViewHeight = height; return this; }
        public SelectorStyle closeAfterSelect(boolean close) { this.closeAfterSelect = close; return this; }

        public IGuiTexture focusOverlay() { return focusOverlay; }
        public int maxItemCount() { return maxItemCount; }
        public float scrollerViewHeight() { return scrollerViewHeight; }
        public boolean closeAfterSelect() { return closeAfterSelect; }
    }

    public final UIElement preview = new UIElement();
    public final UIElement dialog = new UIElement();
    public final ScrollerView scrollerView = new ScrollerView();
    public final UIElement listView = new UIElement();
    private final List<T> candidates = new ArrayList<>();
    private final SelectorStyle selectorStyle = new SelectorStyle();
    private Function<T, UIElement> candidateUIProvider = value -> new Label().setText(Component.literal(String.valueOf(value)));
    private Consumer<T> onValueChanged;
    private T value;
    private boolean open;

    public Selector() {
        addChild(preview);
        scrollerView.addScrollViewChild(listView);
        dialog.addChild(scrollerView);
        refreshPreview();
        preview.addEventListener("mouseUp", event -> {
            if (!isActive()) {
                return;
            }
            if (open) {
                hide();
            } else {
                show();
            }
        });
    }

    public Selector<T> setCandidates(Collection<? extends T> candidates) {
        this.candidates.clear();
        if (candidates != null) {
            this.candidates.addAll(candidates);
        }
        return this;
    }

    public List<T> getCandidates() {
        return Collections.unmodifiableList(candidates);
    }

    public Selector<T> setCandidateUIProvider(Function<T, ? extends UIElement> provider) {
        this.candidateUIProvider = provider::apply;
        refreshPreview();
        return this;
    }

    public Selector<T> setOnValueChanged(Consumer<T> onValueChanged) {
        this.onValueChanged = onValueChanged;
        return this;
    }

    public Selector<T> setValue(T value) {
        return setValue(value, true);
    }

    public Selector<T> setValue(T value, boolean notify) {
        boolean changed = !Objects.equals(this.value, value);
        this.value = value;
        refreshPreview();
        if (notify && changed && onValueChanged != null) {
            onValueChanged.accept(value);
        }
        return this;
    }

    public Selector<T> setSelected(T value, boolean notify) {
        return setValue(value, notify);
    }

    public Selector<T> setSelected(T value) {
        return setValue(value, true);
    }

    public T getValue() {
        return value;
    }

    /** Picks a candidate as the user would: sets it with notify and closes when set to. */
    public void select(T candidate) {
        setValue(candidate, true);
        if (selectorStyle.closeAfterSelect()) {
            hide();
        }
    }

    /** Opens the drop-down: one element per candidate, each selecting its candidate when clicked. */
    public void show() {
        listView.clearAllChildren();
        for (T candidate : candidates) {
            UIElement item = candidateUIProvider.apply(candidate);
            if (item != null) {
                item.addEventListener("mouseUp", event -> {
                    select(candidate);
                    event.stopPropagation();
                });
                listView.addChild(item);
            }
        }
        if (dialog.getParent() != this) {
            addChild(dialog);
        }
        open = true;
    }

    public void hide() {
        removeChild(dialog);
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    private void refreshPreview() {
        preview.clearAllChildren();
        UIElement shown = candidateUIProvider.apply(value);
        if (shown != null) {
            preview.addChild(shown);
        }
    }

    public Selector<T> selectorStyle(Consumer<SelectorStyle> setter) {
        setter.accept(selectorStyle);
        return this;
    }

    public SelectorStyle getSelectorStyle() {
        return selectorStyle;
    }

    // ---- fluent setters returning this element type ----

    @Override
    public Selector<T> setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public Selector<T> addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public Selector<T> removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public Selector<T> layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public Selector<T> style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public Selector<T> setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public Selector<T> setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public Selector<T> setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public Selector<T> addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public Selector<T> addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
