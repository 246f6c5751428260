/*
 * Turns a value into display text, given the element's display options.
 */
package com.brabefen.synaxis.foundation.ui;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface ValueFormatter<T> {
    Component format(T value, UiDisplayOptions display);
}
