// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: a plain replacement written from this program's callers.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * NBT as a codec format. Numbers keep their kind (Byte stays a byte tag ...). A list whose elements
 * have different tag types stores each non-compound element wrapped in a compound under the key "".
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    private static final String WRAPPER_MARKER = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // Each boxed kind maps to its own tag here, while Minecraft's NbtOps builds a DoubleTag
        // from doubleValue() for every number.
        if (value instanceof Byte b) {
            return ByteTag.valueOf(b);
        }
        if (value instanceof Short s) {
            return ShortTag.valueOf(s);
        }
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        }
        if (value instanceof Long l) {
            return LongTag.valueOf(l);
        }
        if (value instanceof Float f) {
            return FloatTag.valueOf(f);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> elements = input.toList();
        byte type = Tag.TAG_END;
        boolean mixed = false;
        for (Tag tag : elements) {
            if (type == Tag.TAG_END) {
                type = tag.getId();
            } else if (type != tag.getId()) {
                mixed = true;
            }
        }
        // This always builds a ListTag, while Minecraft's NbtOps turns a list whose elements are
        // all byte, all int or all long tags into a byte, int or long array tag.
        ListTag list = new ListTag();
        for (Tag tag : elements) {
            if (mixed && !(tag instanceof CompoundTag c && !isWrapper(c))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_MARKER, tag);
                list.add(wrapper);
            } else {
                list.add(tag);
            }
        }
        return list;
    }

    private static boolean isWrapper(CompoundTag tag) {
        return tag.size() == 1 && tag.contains(WRAPPER_MARKER);
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag tag = new CompoundTag();
        map.forEach(pair -> {
            Tag value = pair.getSecond();
            if (value.getId() != Tag.TAG_END) {
                // A key that is not a string tag is not rejected here, unlike Minecraft's NbtOps,
                // which throws UnsupportedOperationException for it.
                tag.put(pair.getFirst().getAsString(), value);
            }
        });
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        if (input instanceof NumericTag n) {
            return DataResult.success(n.getAsNumber());
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        if (input instanceof StringTag s) {
            return DataResult.success(s.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            List<Tag> out = new ArrayList<>(list.size());
            for (Tag tag : list) {
                out.add(tag instanceof CompoundTag c && isWrapper(c) ? c.get(WRAPPER_MARKER) : tag);
            }
            return DataResult.success(out.stream());
        }
        if (input instanceof ByteArrayTag a) {
            return DataResult.success(a.stream().map(b -> (Tag) ByteTag.valueOf(b)));
        }
        if (input instanceof IntArrayTag a) {
            return DataResult.success(a.stream().map(i -> (Tag) IntTag.valueOf(i)));
        }
        if (input instanceof LongArrayTag a) {
            return DataResult.success(a.stream().map(l -> (Tag) LongTag.valueOf(l)));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound) {
            List<Pair<Tag, Tag>> pairs = new ArrayList<>(compound.size());
            for (String key : compound.getAllKeys()) {
                pairs.add(Pair.of(StringTag.valueOf(key), compound.get(key)));
            }
            return DataResult.success(pairs.stream());
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        CompoundTag out;
        if (map instanceof CompoundTag compound) {
            out = compound.copy();
        } else if (map.getId() == Tag.TAG_END) {
            out = new CompoundTag();
        } else {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        for (Map.Entry<Tag, Tag> e : values.entrySet()) {
            if (!(e.getKey() instanceof StringTag key)) {
                // This stops at the first key that is not a string and gives the input as the
                // partial result, while Minecraft's NbtOps puts every string key, reports all bad
                // keys together and gives the merged compound as the partial result.
                return DataResult.error(() -> "key is not a string: " + e.getKey(), map);
            }
            out.put(key.getAsString(), e.getValue());
        }
        return DataResult.success(out);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
