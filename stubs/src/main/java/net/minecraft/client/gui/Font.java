// Stand-in for Minecraft: net.minecraft.client.gui.Font, a plain placeholder written from this program's callers.
package net.minecraft.client.gui;

public class Font {
}
