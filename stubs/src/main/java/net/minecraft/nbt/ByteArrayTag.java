// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Elements are plain Byte values and the class is no CollectionTag, unlike Minecraft, where this
 * tag is a CollectionTag of ByteTag and get returns a ByteTag.
 */
public final class ByteArrayTag extends AbstractList<Byte> implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<Byte> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = values.get(i);
        }
    }

    public byte[] getAsArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeInt(data.length);
        for (byte v : data) {
            output.writeByte(v);
        }
    }

    @Override
    public Byte get(int index) {
        return data[index];
    }

    @Override
    public Byte set(int index, Byte value) {
        byte old = data[index];
        data[index] = value;
        return old;
    }

    @Override
    public void add(int index, Byte value) {
        byte[] next = new byte[data.length + 1];
        System.arraycopy(data, 0, next, 0, index);
        next[index] = value;
        System.arraycopy(data, index, next, index + 1, data.length - index);
        data = next;
    }

    @Override
    public Byte remove(int index) {
        byte old = data[index];
        byte[] next = new byte[data.length - 1];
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
        data = new byte[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ByteArrayTag other && Arrays.equals(data, other.data));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            sb.append(i == 0 ? "" : ",").append(data[i]).append("B");
        }
        return sb.append(']').toString();
    }
}
