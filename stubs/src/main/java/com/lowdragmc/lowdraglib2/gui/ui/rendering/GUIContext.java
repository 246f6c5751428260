// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.rendering;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** What a draw call receives: the graphics, the client, and the mouse position. */
public class GUIContext {
    public final GuiGraphics graphics;
    public final Minecraft mc;
    public final float mouseX;
    public final float mouseY;
    public final float partialTicks;

    public GUIContext(GuiGraphics graphics, Minecraft mc, float mouseX, float mouseY, float partialTicks) {
        this.graphics = graphics;
        this.mc = mc;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partialTicks = partialTicks;
    }

    public void enableScissor(float x, float y, float width, float height) {
    }

    public void disableScissor() {
    }
}
