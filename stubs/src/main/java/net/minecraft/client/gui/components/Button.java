// Stand-in for Minecraft: net.minecraft.client.gui.components.Button, a plain placeholder written from this program's callers.
package net.minecraft.client.gui.components;

public class Button {
}
