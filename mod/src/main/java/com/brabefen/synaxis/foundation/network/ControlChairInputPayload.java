/*
 * Carries one control chair input update, either a change-only delta or a full snapshot, and
 * converts between ControlChairInputDelta and a compact wire form. Axes are sent sparsely: a
 * bitmask with one bit per ControlChairAxis ordinal, then one float per set bit in ascending
 * ordinal order. Button state travels as pressed and released masks, plus a held mask that is
 * written only when present. The delta constructor and toDelta both walk ControlChairAxis.VALUES,
 * so masks and values stay paired.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.input.ControlChairAxis;
import com.brabefen.synaxis.foundation.input.ControlChairInputDelta;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ControlChairInputPayload(
        long sequence,
        boolean fullSnapshot,
        boolean acceptingInput,
        int axisMask,
        float[] axisValues,
        long pressedButtonsMask,
        long releasedButtonsMask,
        boolean hasHeldButtonsMask,
        long heldButtonsMask
) implements CustomPacketPayload {
    public static final Type<ControlChairInputPayload> TYPE = new Type<>(Synaxis.id("control_chair_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControlChairInputPayload> STREAM_CODEC = StreamCodec.ofMember(
            ControlChairInputPayload::write,
            ControlChairInputPayload::read
    );

    /**
     * A null held mask on the delta is encoded as a false hasHeldButtonsMask flag with a value of
     * 0, so the payload never stores a null.
     */
    public ControlChairInputPayload(ControlChairInputDelta delta) {
        this(
                delta.sequence(),
                delta.isFullSnapshot(),
                delta.acceptingInput(),
                axisMask(delta),
                axisValues(delta),
                delta.pressedButtonsMask(),
                delta.releasedButtonsMask(),
                delta.heldButtonsMask() != null,
                delta.heldButtonsMask() == null ? 0L : delta.heldButtonsMask()
        );
    }

    public ControlChairInputPayload {
        // Cloning keeps later writes to the caller's array out of the payload. Null becomes an
        // empty array, meaning no axis values.
        axisValues = axisValues == null ? new float[0] : axisValues.clone();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(sequence);
        buffer.writeBoolean(fullSnapshot);
        buffer.writeBoolean(acceptingInput);
        // read derives the float count from the bit count of the mask. The array length must
        // therefore equal Integer.bitCount(axisMask), or the stream falls out of alignment.
        buffer.writeVarInt(axisMask);
        for (float axisValue : axisValues) {
            buffer.writeFloat(axisValue);
        }
        buffer.writeLong(pressedButtonsMask);
        buffer.writeLong(releasedButtonsMask);
        buffer.writeBoolean(hasHeldButtonsMask);
        // The held mask is written only after a true flag, so a delta without one costs one byte
        // here instead of nine.
        if (hasHeldButtonsMask) {
            buffer.writeLong(heldButtonsMask);
        }
    }

    private static ControlChairInputPayload read(RegistryFriendlyByteBuf buffer) {
        long sequence = buffer.readVarLong();
        boolean fullSnapshot = buffer.readBoolean();
        boolean acceptingInput = buffer.readBoolean();
        int axisMask = buffer.readVarInt();
        // For example, a mask of 0b101 has two bits set, so two floats are read, for the axes with
        // ordinals 0 and 2.
        float[] axisValues = new float[Integer.bitCount(axisMask)];
        for (int i = 0; i < axisValues.length; i++) {
            axisValues[i] = buffer.readFloat();
        }
        long pressedButtonsMask = buffer.readLong();
        long releasedButtonsMask = buffer.readLong();
        boolean hasHeldButtonsMask = buffer.readBoolean();
        long heldButtonsMask = hasHeldButtonsMask ? buffer.readLong() : 0L;
        return new ControlChairInputPayload(sequence, fullSnapshot, acceptingInput, axisMask, axisValues,
                pressedButtonsMask, releasedButtonsMask, hasHeldButtonsMask, heldButtonsMask);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public ControlChairInputDelta toDelta() {
        ControlChairInputDelta.Builder builder = ControlChairInputDelta.builder(sequence)
                .acceptingInput(acceptingInput);
        if (fullSnapshot) {
            builder.fullSnapshot();
        }
        int readIndex = 0;
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            // Each set bit consumes the next value in order. With mask 0b110 and values {0.5, -1},
            // ordinal 1 gets 0.5 and ordinal 2 gets -1.
            if ((axisMask & (1 << axis.ordinal())) != 0) {
                // Once the values run out the loop stops, leaving the remaining axes unset instead
                // of throwing.
                if (readIndex >= axisValues.length) {
                    break;
                }
                builder.axis(axis, axisValues[readIndex++]);
            }
        }
        builder.pressedButtonsMask(pressedButtonsMask);
        builder.releasedButtonsMask(releasedButtonsMask);
        if (hasHeldButtonsMask) {
            builder.heldButtonsMask(heldButtonsMask);
        }
        return builder.build();
    }

    private static int axisMask(ControlChairInputDelta delta) {
        int mask = 0;
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            if (delta.axisUpdates().containsKey(axis)) {
                mask |= 1 << axis.ordinal();
            }
        }
        return mask;
    }

    /**
     * Fills values in VALUES order, the same order used by axisMask and toDelta, and narrows each
     * Double to float.
     */
    private static float[] axisValues(ControlChairInputDelta delta) {
        int count = Integer.bitCount(axisMask(delta));
        float[] values = new float[count];
        int writeIndex = 0;
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            Double value = delta.axisUpdates().get(axis);
            if (value != null) {
                values[writeIndex++] = value.floatValue();
            }
        }
        return values;
    }
}
