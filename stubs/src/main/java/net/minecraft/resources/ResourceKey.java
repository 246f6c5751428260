// Stand-in for Minecraft: net.minecraft.resources.ResourceKey, a plain placeholder written from this program's callers.
package net.minecraft.resources;

public class ResourceKey {
}
