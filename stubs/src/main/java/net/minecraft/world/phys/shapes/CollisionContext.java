// Stand-in for Minecraft: net.minecraft.world.phys.shapes.CollisionContext, a plain placeholder written from this program's callers.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
