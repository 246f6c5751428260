/*
 * Replaces vanilla per-player visibility for entities bound to a physics body other than the
 * ground. At the start of `updatePlayer` it asks the body-tracking service whether the player
 * tracks the entity's body, applies that answer, and cancels the vanilla distance check. Entities
 * without such a body fall through to vanilla unchanged. `seenBy` and the `serverEntity` pairing
 * are kept in step, so a player is paired exactly when their connection is in the set.
 */
package com.brabefen.synaxis.mixin.physics;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.tracking.BodyBoundEntity;

import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class MixinTrackedEntity {

    @Shadow
    @Final
    private Entity entity;

    /**
     * Connections currently receiving this entity; an entry is added here only together with
     * `addPairing` and removed only with `removePairing`.
     */
    @Shadow
    @Final
    private Set<ServerPlayerConnection> seenBy;

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void synaxis$updateBodyBoundEntityTracking(ServerPlayer player, CallbackInfo ci) {
        Optional<BodyId> trackingBody = synaxis$trackingBody();
        // Returning without cancelling lets vanilla tracking handle entities with no qualifying
        // body.
        if (trackingBody.isEmpty()) {
            return;
        }
        // An entity never tracks itself; cancelling here leaves `seenBy` untouched.
        if (player == entity) {
            ci.cancel();
            return;
        }

        // If any of the three checks fails, including the level not being a `ServerLevel`, the
        // player is untracked.
        boolean shouldTrack = entity.level() instanceof ServerLevel serverLevel
                && entity.broadcastToPlayer(player)
                && SynaxisPhysics.bodyTracking().isTracking(serverLevel, player, trackingBody.get());

        synaxis$setSeenBy(player, shouldTrack);
        ci.cancel();
    }

    private Optional<BodyId> synaxis$trackingBody() {
        if (entity instanceof BodyBoundEntity bodyBoundEntity) {
            // Ground bodies are filtered out, so entities bound to the ground use vanilla
            // tracking.
            return bodyBoundEntity.trackingBody().filter(bodyId -> !bodyId.isGround());
        }
        return Optional.empty();
    }

    private void synaxis$setSeenBy(ServerPlayer player, boolean shouldTrack) {
        if (shouldTrack) {
            // The result of add or remove gates pairing, so repeating the same decision sends no
            // duplicate pair or unpair.
            if (seenBy.add(player.connection)) {
                serverEntity.addPairing(player);
            }
        } else if (seenBy.remove(player.connection)) {
            serverEntity.removePairing(player);
        }
    }

    @Shadow
    @Final
    private ServerEntity serverEntity;
}
