// Stand-in for Minecraft: net.minecraft.core.SectionPos, a plain placeholder written from this program's callers.
package net.minecraft.core;

public class SectionPos {
}
