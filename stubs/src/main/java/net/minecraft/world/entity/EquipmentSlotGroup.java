// Stand-in for Minecraft: net.minecraft.world.entity.EquipmentSlotGroup, a plain placeholder written from this program's callers.
package net.minecraft.world.entity;

public class EquipmentSlotGroup {
}
