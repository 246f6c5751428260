// Stand-in for Minecraft: net.minecraft.world.phys.shapes.VoxelShape, a plain placeholder written from this program's callers.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
