// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: a plain replacement written from this program's callers.
package net.minecraft.nbt;

/** Counts the bytes and depth read from binary NBT and stops reading past the quota. */
public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + (usage + bytes)
                    + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        depth++;
    }

    public void popDepth() {
        depth--;
    }

    public long getUsage() {
        return usage;
    }
}
