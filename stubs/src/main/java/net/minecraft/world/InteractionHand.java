// Stand-in for Minecraft's net.minecraft.world.InteractionHand: a plain replacement written from this program's callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
