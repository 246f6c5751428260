// Stand-in for Minecraft: net.minecraft.client.gui.layouts.Layout, a plain replacement written from this program's callers.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/** An element that places child elements. */
public interface Layout extends LayoutElement {
    void visitChildren(Consumer<LayoutElement> visitor);

    @Override
    default void visitWidgets(Consumer<AbstractWidget> visitor) {
        visitChildren(child -> child.visitWidgets(visitor));
    }

    default void arrangeElements() {
        visitChildren(child -> {
            if (child instanceof Layout layout) {
                layout.arrangeElements();
            }
        });
    }
}
