// Stand-in for Minecraft: net.minecraft.nbt.StringTag, a plain placeholder written from this program's callers.
package net.minecraft.nbt;

public class StringTag {
}
