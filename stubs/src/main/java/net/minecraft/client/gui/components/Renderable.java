// Stand-in for Minecraft: net.minecraft.client.gui.components.Renderable, a plain replacement written from this program's callers.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Something drawn each frame. */
public interface Renderable {
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
