// Stand-in for Minecraft: net.minecraft.client.gui.narration.NarratedElementType, a plain replacement written from this program's callers.
package net.minecraft.client.gui.narration;

/** Kinds of narrated text. */
public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
