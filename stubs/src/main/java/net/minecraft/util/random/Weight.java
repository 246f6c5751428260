// Stand-in for Minecraft's net.minecraft.util.random.Weight: a plain replacement written from this program's callers.
package net.minecraft.util.random;

public record Weight(int asInt) {
    public static Weight of(int weight) {
        return new Weight(weight);
    }
}
