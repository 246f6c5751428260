/*
 * Supplies render poses for bodies, looked up by block position or by body id, plus the ground
 * pose used when no body is found. EMPTY resolves every non-null level to identity ground.
 */
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface PhysicsRenderLookup {
    PhysicsRenderLookup EMPTY = new PhysicsRenderLookup() {
        @Override
        public Optional<PhysicsRenderView> readRender(Level level, BlockPos pos, float partialTicks) {
            return level == null ? Optional.empty() : Optional.of(identityGround(level));
        }

        @Override
        public Optional<PhysicsRenderView> readRender(BodyId bodyId, float partialTicks) {
            if (bodyId == null) {
                return Optional.empty();
            }
            // Ground ids get an identity pose with sequence 0; other ids get an UNAVAILABLE
            // snapshot rather than an empty result.
            if (bodyId.isGround()) {
                return Optional.of(PhysicsRenderSnapshot.identityGround(bodyId, 0L));
            }
            return Optional.of(PhysicsRenderSnapshot.unavailable(bodyId, 0L));
        }

        @Override
        public PhysicsRenderView identityGround(Level level) {
            return PhysicsRenderSnapshot.identityGround(level);
        }
    };

    Optional<PhysicsRenderView> readRender(Level level, BlockPos pos, float partialTicks);

    Optional<PhysicsRenderView> readRender(BodyId bodyId, float partialTicks);

    PhysicsRenderView identityGround(Level level);

    default PhysicsRenderView readSelfRender(Level level, BlockPos pos, float partialTicks) {
        // When no body covers pos, falls back to the level's identity ground, so callers get a
        // view instead of an empty Optional; a null level yields overworld ground with sequence 0.
        return readRender(level, pos, partialTicks).orElseGet(() -> identityGround(level));
    }
}
