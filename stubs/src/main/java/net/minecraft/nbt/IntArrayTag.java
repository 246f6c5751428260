// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Elements here are plain Integers; Minecraft's IntArrayTag is a CollectionTag of IntTag, so get,
 * set and add there take and give IntTag values.
 */
public final class IntArrayTag extends AbstractList<Integer> implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<Integer> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = values.get(i);
        }
    }

    public int[] getAsArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (int v : data) {
            output.writeInt(v);
        }
    }

    @Override
    public Integer get(int index) {
        return data[index];
    }

    @Override
    public Integer set(int index, Integer value) {
        int old = data[index];
        data[index] = value;
        return old;
    }

    @Override
    public void add(int index, Integer value) {
        int[] next = new int[data.length + 1];
        System.arraycopy(data, 0, next, 0, index);
        next[index] = value;
        System.arraycopy(data, index, next, index + 1, data.length - index);
        data = next;
    }

    @Override
    public Integer remove(int index) {
        int old = data[index];
        int[] next = new int[data.length - 1];
        System.arraycopy(data, 0, next, 0, index);
        System.arraycopy(data, index + 1, next, index, data.length - index - 1);
        data = next;
        return old;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public void clear() {
        data = new int[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof IntArrayTag other && Arrays.equals(data, other.data));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(data[i]);
        }
        return sb.append(']').toString();
    }
}
