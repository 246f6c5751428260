// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: a plain replacement written from this program's callers.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 16x16x16 values of one section; acquire and release guard against use from two threads at once. */
public class PalettedContainer<T> {
    private final List<T> values;
    private volatile Thread owner;

    public PalettedContainer(T initial) {
        this.values = new ArrayList<>(Collections.nCopies(4096, initial));
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public void acquire() {
        Thread current = Thread.currentThread();
        if (owner != null && owner != current) {
            throw new IllegalStateException("Accessing PalettedContainer from multiple threads");
        }
        owner = current;
    }

    public void release() {
        owner = null;
    }

    public T get(int x, int y, int z) {
        return values.get(index(x, y, z));
    }

    public T getAndSet(int x, int y, int z, T value) {
        acquire();
        try {
            return values.set(index(x, y, z), value);
        } finally {
            release();
        }
    }
}
