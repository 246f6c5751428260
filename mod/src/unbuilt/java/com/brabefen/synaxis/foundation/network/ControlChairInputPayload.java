/*
 * Packs a ControlChairInputDelta into plain fields: a sequence number, flags, view angles, a
 * sparse set of axis values and button bit masks. The delta constructor flattens the axis map into
 * a bit mask of axis ordinals plus an array holding the present values in axis order. toDelta
 * walks the axes in the same order to rebuild the map. The codec writes fields in a fixed order,
 * sending only as many floats as the mask has set bits, and the held mask only when flagged.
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
        boolean thirdPersonView,
        float viewYaw,
        float viewPitch,
        int axisMask,
        float[] axisValues,
        long pressedButtonsMask,
        long releasedButtonsMask,
        boolean hasHeldButtonsMask,
        long heldButtonsMask
) implements CustomPacketPayload {
    public static final Type<ControlChairInputPayload> TYPE =
            new Type<>(Synaxis.id("control_chair_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControlChairInputPayload> STREAM_CODEC =
            StreamCodec.ofMember(ControlChairInputPayload::write, ControlChairInputPayload::read);

    /**
     * The optional held mask becomes a presence flag plus a value, with 0 stored when it is
     * absent, and both view angles are narrowed to float.
     */
    public ControlChairInputPayload(ControlChairInputDelta delta) {
        this(
                delta.sequence(),
                delta.isFullSnapshot(),
                delta.acceptingInput(),
                delta.thirdPersonView(),
                (float) delta.viewYaw(),
                (float) delta.viewPitch(),
                axisMask(delta),
                axisValues(delta),
                delta.pressedButtonsMask(),
                delta.releasedButtonsMask(),
                delta.heldButtonsMask() != null,
                delta.heldButtonsMask() == null ? 0L : delta.heldButtonsMask()
        );
    }

    public ControlChairInputPayload {
        // Cloning means later changes to the caller's array do not reach this payload, and null
        // becomes an empty array so write can loop without a check.
        axisValues = axisValues == null ? new float[0] : axisValues.clone();
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarLong(sequence);
        buffer.writeBoolean(fullSnapshot);
        buffer.writeBoolean(acceptingInput);
        buffer.writeBoolean(thirdPersonView);
        buffer.writeFloat(viewYaw);
        buffer.writeFloat(viewPitch);
        // Only the values follow, with no per-axis tags; the receiver takes the number of floats
        // from the mask's bit count, so the array length must equal that count for the rest of the
        // packet to line up.
        buffer.writeVarInt(axisMask);
        for (float axisValue : axisValues) {
            buffer.writeFloat(axisValue);
        }
        buffer.writeLong(pressedButtonsMask);
        buffer.writeLong(releasedButtonsMask);
        buffer.writeBoolean(hasHeldButtonsMask);
        if (hasHeldButtonsMask) {
            buffer.writeLong(heldButtonsMask);
        }
    }

    private static ControlChairInputPayload read(RegistryFriendlyByteBuf buffer) {
        long sequence = buffer.readVarLong();
        boolean fullSnapshot = buffer.readBoolean();
        boolean acceptingInput = buffer.readBoolean();
        boolean thirdPersonView = buffer.readBoolean();
        float viewYaw = buffer.readFloat();
        float viewPitch = buffer.readFloat();
        int axisMask = buffer.readVarInt();
        // For example, a mask of 0b101 has two bits set, so exactly two floats are read, belonging
        // to the axes with ordinals 0 and 2.
        float[] axisValues = new float[Integer.bitCount(axisMask)];
        for (int i = 0; i < axisValues.length; i++) {
            axisValues[i] = buffer.readFloat();
        }
        long pressedButtonsMask = buffer.readLong();
        long releasedButtonsMask = buffer.readLong();
        boolean hasHeldButtonsMask = buffer.readBoolean();
        long heldButtonsMask = hasHeldButtonsMask ? buffer.readLong() : 0L;
        return new ControlChairInputPayload(
                sequence,
                fullSnapshot,
                acceptingInput,
                thirdPersonView,
                viewYaw,
                viewPitch,
                axisMask,
                axisValues,
                pressedButtonsMask,
                releasedButtonsMask,
                hasHeldButtonsMask,
                heldButtonsMask
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public ControlChairInputDelta toDelta() {
        ControlChairInputDelta.Builder builder = ControlChairInputDelta.builder(sequence)
                .acceptingInput(acceptingInput)
                .thirdPersonView(thirdPersonView)
                .viewAngles(viewYaw, viewPitch);
        if (fullSnapshot) {
            builder.fullSnapshot();
        }
        // readIndex advances only for axes whose bit is set, so the i-th stored value goes to the
        // i-th set axis in VALUES order, matching how axisValues filled the array.
        int readIndex = 0;
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            if ((axisMask & (1 << axis.ordinal())) == 0) {
                continue;
            }
            // Stops instead of indexing past the array when the mask has more set bits than stored
            // values; any remaining axes are left out of the delta.
            if (readIndex >= axisValues.length) {
                break;
            }
            builder.axis(axis, axisValues[readIndex++]);
        }
        builder.pressedButtonsMask(pressedButtonsMask);
        builder.releasedButtonsMask(releasedButtonsMask);
        // The held mask reaches the builder only when it was present in the original delta, so its
        // absence survives the round trip instead of becoming a mask of 0.
        if (hasHeldButtonsMask) {
            builder.heldButtonsMask(heldButtonsMask);
        }
        return builder.build();
    }

    /**
     * Each axis present in the update map sets the bit at its ordinal; an int mask gives room for
     * ordinals 0 to 31.
     */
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
     * Walks VALUES in the same order as axisMask and skips axes with no value, so the array is
     * dense and sized to the mask's bit count; each Double is narrowed to float.
     */
    private static float[] axisValues(ControlChairInputDelta delta) {
        int count = Integer.bitCount(axisMask(delta));
        float[] values = new float[count];
        int writeIndex = 0;
        for (ControlChairAxis axis : ControlChairAxis.VALUES) {
            Double value = delta.axisUpdates().get(axis);
            if (value == null) {
                continue;
            }
            values[writeIndex++] = value.floatValue();
        }
        return values;
    }
}
