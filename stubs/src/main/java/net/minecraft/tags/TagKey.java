// Stand-in for Minecraft: net.minecraft.tags.TagKey, a plain placeholder written from this program's callers.
package net.minecraft.tags;

public class TagKey {
}
