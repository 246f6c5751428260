// Stand-in for Minecraft: net.minecraft.client.gui.narration.NarrationElementOutput, a plain replacement written from this program's callers.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what a widget says to the narrator. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
