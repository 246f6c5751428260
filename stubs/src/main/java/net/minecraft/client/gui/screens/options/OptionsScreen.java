// Stand-in for Minecraft: net.minecraft.client.gui.screens.options.OptionsScreen, a plain placeholder written from this program's callers.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}
