// Stand-in for Minecraft: net.minecraft.resources.ResourceLocation, a plain placeholder written from this program's callers.
package net.minecraft.resources;

public class ResourceLocation {
}
