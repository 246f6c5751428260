/*
 * Carries one control chair's view input between the two network sides, tagged with the chair's
 * block position. The convenience constructor flattens a ControlChairViewInput into the record.
 * STREAM_CODEC serializes the fields in a fixed order through write and read. On the receiving
 * side, toInput rebuilds an input object from the decoded fields.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.input.ControlChairViewInput;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ControlChairViewInputPayload(
        BlockPos pos,
        long sequence,
        boolean active,
        boolean thirdPersonView,
        ViewRotationMode mode,
        float yaw,
        float pitch
) implements CustomPacketPayload {
    public static final Type<ControlChairViewInputPayload> TYPE =
            new Type<>(Synaxis.id("control_chair_view_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControlChairViewInputPayload> STREAM_CODEC =
            StreamCodec.ofMember(ControlChairViewInputPayload::write, ControlChairViewInputPayload::read);

    /**
     * Yaw and pitch are cast to float here, so any extra precision the input carries is dropped
     * before the payload is built.
     */
    public ControlChairViewInputPayload(BlockPos pos, ControlChairViewInput input) {
        this(
                pos,
                input.sequence(),
                input.active(),
                input.thirdPersonView(),
                input.mode(),
                (float) input.yaw(),
                (float) input.pitch()
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeVarLong(sequence);
        buffer.writeBoolean(active);
        buffer.writeBoolean(thirdPersonView);
        // A null mode is sent as FOLLOW_BODY's ordinal, so this writer never puts a missing mode
        // on the wire. Because ordinals are sent, both sides must declare ViewRotationMode's
        // constants in the same order.
        buffer.writeVarInt(mode == null ? ViewRotationMode.FOLLOW_BODY.ordinal() : mode.ordinal());
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
    }

    /**
     * Reads fields in exactly the order write emits them. Java evaluates constructor arguments
     * left to right, which keeps the two booleans in active, thirdPersonView order.
     */
    private static ControlChairViewInputPayload read(RegistryFriendlyByteBuf buffer) {
        return new ControlChairViewInputPayload(
                buffer.readBlockPos(),
                buffer.readVarLong(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                readMode(buffer),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public ControlChairViewInput toInput() {
        return new ControlChairViewInput(
                sequence,
                active,
                thirdPersonView,
                mode,
                yaw,
                pitch
        );
    }

    /**
     * An ordinal outside 0 to values.length - 1, such as -1, falls back to FOLLOW_BODY instead of
     * throwing.
     */
    private static ViewRotationMode readMode(RegistryFriendlyByteBuf buffer) {
        int ordinal = buffer.readVarInt();
        ViewRotationMode[] values = ViewRotationMode.values();
        if (ordinal < 0 || ordinal >= values.length) {
            return ViewRotationMode.FOLLOW_BODY;
        }
        return values[ordinal];
    }
}
