/*
 * Works out which physics body, if any, occupies a block or point, falls back to the dimension's
 * ground body, and fetches published views by BodyId. The Position and Vector3dc overloads convert
 * to the containing block and delegate to the BlockPos form. Implementers therefore supply only
 * bodyAt(BlockPos), ground, view and isBodyLoaded.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

public interface PhysicsBodyLookup {
    /**
     * Lookup with no bodies: every position resolves to ground, and every view is empty. Only a
     * ground id from the same dimension as the level counts as loaded.
     */
    PhysicsBodyLookup EMPTY = new PhysicsBodyLookup() {
        @Override
        public Optional<BodyId> bodyAt(Level level, BlockPos pos) {
            return Optional.empty();
        }

        @Override
        public BodyId ground(Level level) {
            return BodyId.ground(level.dimension());
        }

        @Override
        public Optional<PhysicsBodyView> view(BodyId bodyId) {
            return Optional.empty();
        }

        @Override
        public boolean isBodyLoaded(Level level, BodyId bodyId) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            return bodyId.isGround() && level.dimension().equals(bodyId.dimension());
        }
    };

    Optional<BodyId> bodyAt(Level level, BlockPos pos);

    default Optional<BodyId> bodyAt(Level level, Position pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        // BlockPos.containing floors each coordinate, so (1.7, -0.2, 3.0) becomes block (1, -1,
        // 3).
        return bodyAt(level, BlockPos.containing(pos.x(), pos.y(), pos.z()));
    }

    default Optional<BodyId> bodyAt(Level level, Vector3dc pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        return bodyAt(level, BlockPos.containing(pos.x(), pos.y(), pos.z()));
    }

    BodyId ground(Level level);

    default BodyId bodyOrGroundAt(Level level, BlockPos pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        // ground is called lazily, only when no body is found at the block.
        return bodyAt(level, pos).orElseGet(() -> ground(level));
    }

    default BodyId bodyOrGroundAt(Level level, Position pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        return bodyAt(level, pos).orElseGet(() -> ground(level));
    }

    default BodyId bodyOrGroundAt(Level level, Vector3dc pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        return bodyAt(level, pos).orElseGet(() -> ground(level));
    }

    /**
     * Alias for view that adds a null check on bodyId.
     */
    default Optional<PhysicsBodyView> body(BodyId bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        return view(bodyId);
    }

    Optional<PhysicsBodyView> view(BodyId bodyId);

    boolean isBodyLoaded(Level level, BodyId bodyId);

    default boolean isBodyPresent(Level level, BodyId bodyId) {
        // Delegates directly to isBodyLoaded.
        return isBodyLoaded(level, bodyId);
    }
}
