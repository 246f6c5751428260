// Stand-in for LDLib2's UI event type names: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.event;

/** Event type names used with UIElement.addEventListener. */
public final class UIEvents {
    public static final String MOUSE_DOWN = "mouseDown";
    public static final String MOUSE_UP = "mouseUp";
    public static final String MOUSE_MOVE = "mouseMove";
    public static final String MOUSE_WHEEL = "mouseWheel";
    public static final String CLICK = "click";
    public static final String VALIDATE_COMMAND = "validateCommand";
    public static final String EXECUTE_COMMAND = "executeCommand";

    private UIEvents() {
    }
}
