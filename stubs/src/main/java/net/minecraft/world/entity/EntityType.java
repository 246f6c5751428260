// Stand-in for Minecraft: net.minecraft.world.entity.EntityType, a plain placeholder written from this program's callers.
package net.minecraft.world.entity;

public class EntityType {
}
