// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** Two panes split by a draggable border; the split percentage is kept within its limits. */
public class SplitView extends UIElement {
    public final UIElement first = new UIElement();
    public final UIElement second = new UIElement();
    private float minPercentage = 0;
    private float maxPercentage = 100;
    private float percentage = 50;

    public SplitView() {
        addChildren(first, second);
    }

    public SplitView setMinPercentage(float minPercentage) {
        this.minPercentage = minPercentage;
        return setPercentage(percentage);
    }

    public SplitView setMaxPercentage(float maxPercentage) {
        this.maxPercentage = maxPercentage;
        return setPercentage(percentage);
    }

    public SplitView setPercentage(float percentage) {
        this.percentage = Math.max(minPercentage, Math.min(maxPercentage, percentage));
        return this;
    }

    public float getPercentage() {
        return percentage;
    }

    /** Puts an element in the first pane, replacing what was there. */
    public SplitView first(UIElement element) {
        first.clearAllChildren();
        first.addChild(element);
        return this;
    }

    /** Puts an element in the second pane, replacing what was there. */
    public SplitView second(UIElement element) {
        second.clearAllChildren();
        second.addChild(element);
        return this;
    }

    /** Side-by-side panes. */
    public static class Horizontal extends SplitView {
        public Horizontal left(UIElement element) {
            first(element);
            return this;
        }

        public Horizontal right(UIElement element) {
            second(element);
            return this;
        }
    }

    /** Stacked panes. */
    public static class Vertical extends SplitView {
        public Vertical top(UIElement element) {
            first(element);
            return this;
        }

        public Vertical bottom(UIElement element) {
            second(element);
            return this;
        }
    }
}
