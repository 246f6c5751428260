// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.util.DrawerHelper: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.util;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector2f;

/** Drawing helpers; drawing does nothing here. */
public final class DrawerHelper {
    private DrawerHelper() {
    }

    public static void drawTexLines(GuiGraphics graphics, RenderType renderType, List<Vector2f> points, int startColor, int endColor, float width) {
    }
}
