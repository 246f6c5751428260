// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlotGroup: a plain replacement written from this program's callers.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** A set of equipment slots an attribute modifier applies in. */
public enum EquipmentSlotGroup implements StringRepresentable {
    ANY("any"),
    MAINHAND("mainhand"),
    OFFHAND("offhand"),
    HAND("hand"),
    FEET("feet"),
    LEGS("legs"),
    CHEST("chest"),
    HEAD("head"),
    ARMOR("armor"),
    BODY("body");

    public static final Codec<EquipmentSlotGroup> CODEC = StringRepresentable.fromEnum(EquipmentSlotGroup::values);

    private final String name;

    EquipmentSlotGroup(String name) {
        this.name = name;
    }

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case MAINHAND -> slot == EquipmentSlot.MAINHAND;
            case OFFHAND -> slot == EquipmentSlot.OFFHAND;
            case HAND -> slot.getType() == EquipmentSlot.Type.HAND;
            case FEET -> slot == EquipmentSlot.FEET;
            case LEGS -> slot == EquipmentSlot.LEGS;
            case CHEST -> slot == EquipmentSlot.CHEST;
            case HEAD -> slot == EquipmentSlot.HEAD;
            case ARMOR -> slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
            case BODY -> slot == EquipmentSlot.BODY;
        };
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
