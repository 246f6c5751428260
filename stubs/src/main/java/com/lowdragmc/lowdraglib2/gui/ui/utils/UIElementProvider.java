// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

/** Makes an element for a value. */
@FunctionalInterface
public interface UIElementProvider<T> extends Function<T, UIElement> {
    /** A provider of labels showing the text of each value. */
    static <T> UIElementProvider<T> text(Function<T, Component> text) {
        return value -> new Label().setText(text.apply(value));
    }
}
