// Stand-in for Minecraft: net.minecraft.network.chat.Style, a plain placeholder written from this program's callers.
package net.minecraft.network.chat;

public class Style {
}
