// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.util.WindowDragHelper: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.util;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import java.util.function.Consumer;
import java.util.function.Predicate;

/** Lets a handle element drag a window element: the window's left/top follow the mouse. */
public final class WindowDragHelper {
    private WindowDragHelper() {
    }

    /**
     * Mouse down on the handle (when canStart accepts the event, or it is null) starts a drag;
     * mouse moves then shift the window's layout left/top; mouse up ends it and runs onEnd.
     */
    public static void setDragMove(UIElement handle, UIElement window, Predicate<UIEvent> canStart, Consumer<UIEvent> onEnd) {
        float[] drag = new float[5];
        handle.addEventListener("mouseDown", event -> {
            if (canStart == null || canStart.test(event)) {
                drag[0] = 1;
                drag[1] = event.x;
                drag[2] = event.y;
                drag[3] = window.getLayout().getFloat("left", 0);
                drag[4] = window.getLayout().getFloat("top", 0);
            }
        });
        Consumer<UIEvent> move = event -> {
            if (drag[0] == 1) {
                float left = drag[3] + event.x - drag[1];
                float top = drag[4] + event.y - drag[2];
                window.layout(layout -> layout.left(left).top(top));
            }
        };
        handle.addEventListener("mouseMove", move::accept);
        handle.addEventListener("mouseDrag", move::accept);
        handle.addEventListener("mouseUp", event -> {
            if (drag[0] == 1) {
                drag[0] = 0;
                if (onEnd != null) {
                    onEnd.accept(event);
                }
            }
        });
    }
}
