// Stand-in for Minecraft's net.minecraft.core.UUIDUtil: a plain replacement written from this program's callers.
package net.minecraft.core;

import java.util.List;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    /** A UUID as a list of four ints, most significant first. */
    public static final Codec<UUID> CODEC = Codec.INT.listOf().comapFlatMap(
            list -> list.size() == 4 ? DataResult.success(uuidFromIntArray(new int[] {list.get(0), list.get(1), list.get(2), list.get(3)}))
                    : DataResult.error(() -> "UUID must have 4 ints: " + list),
            uuid -> {
                // Writes the four ints as a list; Minecraft's CODEC is built on an int stream
                // instead, though both read back four ints in the same order.
                int[] a = uuidToIntArray(uuid);
                return List.of(a[0], a[1], a[2], a[3]);
            });
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(UUID.fromString(text));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + text + ": " + e.getMessage());
        }
    }, UUID::toString);
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, uuid) -> {
        buf.writeLong(uuid.getMostSignificantBits());
        buf.writeLong(uuid.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }
}
