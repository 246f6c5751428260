// Stand-in for Minecraft: net.minecraft.client.gui.layouts.GridLayout, a plain placeholder written from this program's callers.
package net.minecraft.client.gui.layouts;

public class GridLayout {
}
