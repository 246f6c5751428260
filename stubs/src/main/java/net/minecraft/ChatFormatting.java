// Stand-in for Minecraft: net.minecraft.ChatFormatting, a plain placeholder written from this program's callers.
package net.minecraft;

public class ChatFormatting {
}
