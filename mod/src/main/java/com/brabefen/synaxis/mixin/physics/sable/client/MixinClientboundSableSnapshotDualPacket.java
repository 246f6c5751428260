/*
 * After a Sable snapshot packet is handled on the client, this copies each entry's linear and
 * angular velocity into the matching client sub-level. The velocities are stored in that
 * sub-level's latest networked velocity vectors through `ClientSubLevelKinematicsAccessor`. It
 * runs at `TAIL`, after the original handler.
 */
package com.brabefen.synaxis.mixin.physics.sable.client;

import com.brabefen.synaxis.mixin.physics.sable.client.accessor.ClientSubLevelKinematicsAccessor;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.PacketReceiveMode;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientboundSableSnapshotDualPacket.class)
public abstract class MixinClientboundSableSnapshotDualPacket {

    @Inject(method = "handleClient(Lnet/minecraft/world/level/Level;Ldev/ryanhcode/sable/network/packets/PacketReceiveMode;)V", at = @At("TAIL"))
    private void synaxis$captureKinematics(Level level, PacketReceiveMode receiveMode, CallbackInfo ci) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // If the level has no sub-level container, there is nothing to update.
        if (container == null) {
            return;
        }

        ClientboundSableSnapshotDualPacket packet = (ClientboundSableSnapshotDualPacket) (Object) this;
        for (ClientboundSableSnapshotDualPacket.Entry entry : packet.entries()) {
            // `plotCoordinate` is a packed chunk position; `ChunkPos.getX` and `getZ` unpack its
            // two halves to find the sub-level.
            SubLevel subLevel = container.getSubLevel(
                    ChunkPos.getX(entry.plotCoordinate()),
                    ChunkPos.getZ(entry.plotCoordinate())
            );
            // Entries whose plot has no sub-level, or whose sub-level is not client-side, are
            // skipped.
            if (subLevel instanceof ClientSubLevel clientSubLevel && clientSubLevel instanceof ClientSubLevelKinematicsAccessor accessor) {
                // The accessor returns the sub-level's own vector, so `set` copies components into
                // the live field instead of replacing it.
                accessor.synaxis$getLatestNetworkedVelocity().set(entry.linearVelocity());
                accessor.synaxis$getLatestNetworkedAngularVelocity().set(entry.angularVelocity());
            }
        }
    }
}
