// Stand-in for Minecraft: net.minecraft.world.level.BlockGetter, a plain placeholder written from this program's callers.
package net.minecraft.world.level;

public class BlockGetter {
}
