// Stand-in for Minecraft: net.minecraft.world.level.LevelAccessor, a plain placeholder written from this program's callers.
package net.minecraft.world.level;

public class LevelAccessor {
}
