// Stand-in for Minecraft: net.minecraft.client.gui.GuiGraphics, a plain placeholder written from this program's callers.
package net.minecraft.client.gui;

public class GuiGraphics {
}
