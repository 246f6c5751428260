/*
 * Carries a full set of controller axis values as a custom network payload. The record copies the
 * array when it is built and again on every access, so callers never share its storage, and a null
 * array becomes an empty one. On the wire the payload is a varint count followed by that many
 * floats. Reading keeps at most MAX_AXES values but still consumes every float that was sent.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TweakControllerFullAxisPayload(
        float[] axisValues
) implements CustomPacketPayload {
    public static final Type<TweakControllerFullAxisPayload> TYPE =
            new Type<>(Synaxis.id("tweak_controller_full_axis"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TweakControllerFullAxisPayload> STREAM_CODEC =
            StreamCodec.ofMember(TweakControllerFullAxisPayload::write, TweakControllerFullAxisPayload::read);

    /**
     * Cap on the number of stored axes. A packet that carries more is still accepted, but the
     * extra values are dropped.
     */
    private static final int MAX_AXES = 6;

    public TweakControllerFullAxisPayload {
        axisValues = axisValues == null ? new float[0] : axisValues.clone();
    }

    public float[] axisValues() {
        return axisValues.clone();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(axisValues.length);
        for (float axisValue : axisValues) {
            buffer.writeFloat(axisValue);
        }
    }

    private static TweakControllerFullAxisPayload read(RegistryFriendlyByteBuf buffer) {
        int transmittedLength = buffer.readVarInt();
        // Example: a sent count of 8 gives a 6-slot array, and floats 7 and 8 are read and
        // discarded so the buffer stays aligned for whatever follows.
        int storedLength = Math.min(transmittedLength, MAX_AXES);
        float[] axisValues = new float[storedLength];
        // Consume every transmitted value, keeping only the first MAX_AXES
        for (int i = 0; i < transmittedLength; i++) {
            float value = buffer.readFloat();
            if (i < axisValues.length) {
                axisValues[i] = value;
            }
        }
        return new TweakControllerFullAxisPayload(axisValues);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
