// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.event;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** One UI event: its type, target, mouse data and command; listeners may stop its propagation. */
public class UIEvent {
    public final String type;
    public UIElement target;
    public UIElement currentElement;
    public float x;
    public float y;
    public int button;
    public float deltaX;
    public float deltaY;
    public int keyCode;
    public char codePoint;
    public String command;
    private boolean propagationStopped;

    public UIEvent(String type) {
        this.type = type;
    }

    public UIEvent(String type, UIElement target) {
        this.type = type;
        this.target = target;
    }

    public void stopPropagation() {
        propagationStopped = true;
    }

    public boolean isPropagationStopped() {
        return propagationStopped;
    }
}
