/*
 * Sends a whole Cimulink view snapshot as one NBT compound. Encoding converts the snapshot with
 * toTag and writes it, and decoding reads the compound and rebuilds the snapshot with
 * CimulinkViewSnapshot.fromTag, so the snapshot's tag format is the wire format. The constructor
 * refuses a null snapshot.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkViewSnapshotPayload(CimulinkViewSnapshot snapshot) implements CustomPacketPayload {
    public static final Type<CimulinkViewSnapshotPayload> TYPE =
            new Type<>(Synaxis.id("cimulink_view_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkViewSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(CimulinkViewSnapshotPayload::write, CimulinkViewSnapshotPayload::read);

    public CimulinkViewSnapshotPayload {
        if (snapshot == null) {
            throw new IllegalArgumentException("Cimulink view snapshot payload requires a snapshot");
        }
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeNbt(snapshot.toTag());
    }

    private static CimulinkViewSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        // readNbt can yield null; that value is passed to fromTag unchanged, so how an absent tag
        // is handled depends on fromTag.
        CompoundTag tag = buffer.readNbt();
        return new CimulinkViewSnapshotPayload(CimulinkViewSnapshot.fromTag(tag));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
