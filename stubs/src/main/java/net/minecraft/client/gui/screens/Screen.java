// Stand-in for Minecraft: net.minecraft.client.gui.screens.Screen, a plain placeholder written from this program's callers.
package net.minecraft.client.gui.screens;

public class Screen {
}
