// Stand-in for Minecraft: net.minecraft.network.chat.TextColor, a plain placeholder written from this program's callers.
package net.minecraft.network.chat;

public class TextColor {
}
