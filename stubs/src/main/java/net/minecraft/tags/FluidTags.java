// Stand-in for Minecraft: net.minecraft.tags.FluidTags, a plain placeholder written from this program's callers.
package net.minecraft.tags;

public class FluidTags {
}
