// Stand-in for Minecraft: net.minecraft.client.gui.screens.TitleScreen, a plain placeholder written from this program's callers.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
