// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.UI: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui;

import com.lowdragmc.lowdraglib2.gui.ui.style.Stylesheet;
import com.lowdragmc.lowdraglib2.math.Size;

import java.util.List;
import java.util.function.Function;

/** A UI description: the root element, its stylesheets, and how its size follows the screen size. */
public class UI {
    public final UIElement rootElement;
    public final List<Stylesheet> stylesheets;
    public final Function<Size, Size> sizeProvider;

    public UI(UIElement rootElement, List<Stylesheet> stylesheets, Function<Size, Size> sizeProvider) {
        this.rootElement = rootElement;
        this.stylesheets = List.copyOf(stylesheets);
        this.sizeProvider = sizeProvider;
    }

    public static UI of(UIElement rootElement) {
        return new UI(rootElement, List.of(), screen -> screen);
    }

    public static UI of(UIElement rootElement, List<Stylesheet> stylesheets) {
        return new UI(rootElement, stylesheets, screen -> screen);
    }

    public static UI of(UIElement rootElement, List<Stylesheet> stylesheets, Function<Size, Size> sizeProvider) {
        return new UI(rootElement, stylesheets, sizeProvider);
    }

    public static UI empty() {
        return of(new UIElement());
    }

    public UIElement getRootElement() {
        return rootElement;
    }

    public Size computeSize(Size screen) {
        return sizeProvider.apply(screen);
    }
}
