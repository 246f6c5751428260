/*
 * Carries one telemetry reading for a watch at a tick: the value as NBT, a display preview, and a
 * signature the server compares to detect repeats. The constructor rejects non-positive watch ids,
 * stores a copy of the tag and maps null fields to empty values; write and read use the same field
 * order.
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record CimulinkTelemetrySample(
    int watchId,
    long tick,
    CompoundTag valueTag,
    String preview,
    long signature
) {
    public CimulinkTelemetrySample {
        if (watchId <= 0) {
            throw new IllegalArgumentException("Telemetry sample watch id must be positive");
        }
        valueTag = valueTag == null ? new CompoundTag() : valueTag.copy();
        preview = preview == null ? "" : preview;
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.watchId);
        buffer.writeVarLong(this.tick);
        buffer.writeNbt(this.valueTag);
        buffer.writeUtf(this.preview);
        buffer.writeLong(this.signature);
    }

    public static CimulinkTelemetrySample read(RegistryFriendlyByteBuf buffer) {
        int watchId = buffer.readVarInt();
        long tick = buffer.readVarLong();
        // A null NBT result is replaced by an empty tag.
        CompoundTag tag = buffer.readNbt();
        return new CimulinkTelemetrySample(
            watchId,
            tick,
            tag == null ? new CompoundTag() : tag,
            buffer.readUtf(),
            buffer.readLong()
        );
    }
}
