// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;

import java.util.function.Consumer;

/** A scrolling area: its children live in viewContainer; the scroll bars are plain elements. */
public class ScrollerView extends UIElement {
    /** Scroll settings, kept as values. */
    public static class ScrollerViewStyle {
        private ScrollerMode mode = ScrollerMode.BOTH;

        public ScrollerViewStyle mode(ScrollerMode mode) { this.mode = mode; return this; }

        public ScrollerMode mode() { return mode; }
    }

    public final UIElement viewPort = new UIElement();
    public final UIElement viewContainer = new UIElement();
    public final UIElement horizontalScroller = new UIElement();
    public final UIElement verticalScroller = new UIElement();
    private final ScrollerViewStyle scrollerViewStyle = new ScrollerViewStyle();
    private float scrollX;
    private float scrollY;

    public ScrollerView() {
        viewPort.addChild(viewContainer);
        addChildren(viewPort, horizontalScroller, verticalScroller);
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        viewContainer.addChild(child);
        return this;
    }

    public ScrollerView removeScrollViewChild(UIElement child) {
        viewContainer.removeChild(child);
        return this;
    }

    public ScrollerView clearAllScrollViewChildren() {
        viewContainer.clearAllChildren();
        return this;
    }

    public ScrollerView viewContainer(Consumer<UIElement> setter) {
        setter.accept(viewContainer);
        return this;
    }

    public ScrollerView horizontalScroller(Consumer<UIElement> setter) {
        setter.accept(horizontalScroller);
        return this;
    }

    public ScrollerView verticalScroller(Consumer<UIElement> setter) {
        setter.accept(verticalScroller);
        return this;
    }

    public ScrollerView scrollerViewStyle(Consumer<ScrollerViewStyle> setter) {
        setter.accept(scrollerViewStyle);
        return this;
    }

    public ScrollerViewStyle getScrollerViewStyle() {
        return scrollerViewStyle;
    }

    /**
     * In this stub setScroll only records the two offsets, and nothing reads them to move
     * viewContainer inside viewPort; in LDLib2 the scroll offset moves the content shown in the
     * view.
     */
    public void setScroll(float scrollX, float scrollY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }

    public float getScrollX() {
        return scrollX;
    }

    public float getScrollY() {
        return scrollY;
    }

    // ---- fluent setters returning this element type ----

    @Override
    public ScrollerView setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ScrollerView addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public ScrollerView removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public ScrollerView layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.Layout> setter) {
        super.layout(setter);
        return this;
    }

    @Override
    public ScrollerView style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.style.BasicStyle> setter) {
        super.style(setter);
        return this;
    }

    @Override
    public ScrollerView setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public ScrollerView setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public ScrollerView setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public ScrollerView addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }

    @Override
    public ScrollerView addChildren(com.lowdragmc.lowdraglib2.gui.ui.UIElement... elements) {
        super.addChildren(elements);
        return this;
    }
}
