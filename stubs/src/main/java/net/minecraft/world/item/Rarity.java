// Stand-in for Minecraft's net.minecraft.world.item.Rarity: a plain replacement written from this program's callers.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
