// Stand-in for Minecraft: net.minecraft.nbt.LongTag, a plain placeholder written from this program's callers.
package net.minecraft.nbt;

public class LongTag {
}
