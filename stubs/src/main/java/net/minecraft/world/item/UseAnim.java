// Stand-in for Minecraft's net.minecraft.world.item.UseAnim: a plain replacement written from this program's callers.
package net.minecraft.world.item;

/** How an item is shown while it is being used. */
public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    SPEAR,
    CROSSBOW,
    SPYGLASS,
    TOOT_HORN,
    BRUSH
}
