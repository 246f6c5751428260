// Stand-in for Minecraft's net.minecraft.util.random.WeightedEntry: a plain replacement written from this program's callers.
package net.minecraft.util.random;

/** Something with a weight for weighted random choice. */
public interface WeightedEntry {
    Weight getWeight();
}
