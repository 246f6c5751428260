// Stand-in for Minecraft's net.minecraft.world.item.DyeColor: a plain replacement written from this program's callers.
package net.minecraft.world.item;

/** The sixteen dye colours. */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY,
    LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK
}
