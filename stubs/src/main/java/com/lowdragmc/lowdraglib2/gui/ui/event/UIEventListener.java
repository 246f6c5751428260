// Stand-in for LDLib2's UI event listener type: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onUIEvent(UIEvent event);
}
