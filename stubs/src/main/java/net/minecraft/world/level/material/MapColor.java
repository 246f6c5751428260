// Stand-in for Minecraft: net.minecraft.world.level.material.MapColor, a plain placeholder written from this program's callers.
package net.minecraft.world.level.material;

public class MapColor {
}
