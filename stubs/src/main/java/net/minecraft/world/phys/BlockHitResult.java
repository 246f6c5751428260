// Stand-in for Minecraft: net.minecraft.world.phys.BlockHitResult, a plain placeholder written from this program's callers.
package net.minecraft.world.phys;

public class BlockHitResult {
}
