// Stand-in for LDLib2's configurator element type: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.configurator.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** An editor row with a name. */
public class Configurator extends UIElement {
    protected final String name;

    public Configurator(String name) {
        this.name = name == null ? "" : name;
    }

    public String getName() {
        return name;
    }
}
