// Stand-in for Minecraft: net.minecraft.world.phys.shapes.Shapes, a plain placeholder written from this program's callers.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
