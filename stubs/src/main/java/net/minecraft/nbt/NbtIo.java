// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes binary NBT: a named root tag, optionally gzip-compressed. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            return read(in, accounter);
        }
    }

    public static DataOutputStream createCompressorStream(OutputStream stream) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)));
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = createCompressorStream(stream)) {
            write(tag, out);
        }
    }

    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
            return read(in, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, accounter);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    /** Writes id, an empty name and the payload. */
    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /** Writes id and payload without a name (the network form). */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(output);
        }
    }

    public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        input.readUTF();
        return readPayload(id, input, accounter);
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        return readPayload(id, input, accounter);
    }

    static Tag readPayload(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accountBytes(accounter, 9);
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                accountBytes(accounter, 10);
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                accountBytes(accounter, 12);
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                accountBytes(accounter, 16);
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                accountBytes(accounter, 12);
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                accountBytes(accounter, 16);
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int n = in.readInt();
                accountBytes(accounter, 24L + n);
                byte[] data = new byte[n];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                accountBytes(accounter, 36L + 2L * s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    byte type = in.readByte();
                    int n = in.readInt();
                    accountBytes(accounter, 37L + 4L * n);
                    List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                    // An element type of end with a count above zero is read here as that many end
                    // tags, while Minecraft's ListTag loader rejects such a list with a format
                    // error.
                    for (int i = 0; i < n; i++) {
                        list.add(readPayload(type, in, accounter));
                    }
                    return new ListTag(list, n == 0 ? Tag.TAG_END : type);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    accountBytes(accounter, 48);
                    Map<String, Tag> map = new HashMap<>();
                    byte type;
                    while ((type = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        accountBytes(accounter, 36L + 2L * key.length());
                        map.put(key, readPayload(type, in, accounter));
                    }
                    return new CompoundTag(map);
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_INT_ARRAY: {
                int n = in.readInt();
                accountBytes(accounter, 24L + 4L * n);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = in.readInt();
                accountBytes(accounter, 24L + 8L * n);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) {
                    data[i] = in.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }

    private static void accountBytes(NbtAccounter accounter, long bytes) {
        accounter.accountBytes(bytes);
    }
}
