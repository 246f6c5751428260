// Stand-in for Minecraft: net.minecraft.world.level.entity.EntityInLevelCallback, a plain placeholder written from this program's callers.
package net.minecraft.world.level.entity;

public class EntityInLevelCallback {
}
