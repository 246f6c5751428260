/*
 * Maps world positions to physics body ids and reports whether a body is loaded. Implementations
 * supply bodyAt for block positions, ground, view and isBodyLoaded. The Position and Vector3dc
 * overloads floor coordinates to the containing block and delegate to that bodyAt. The
 * bodyOrGroundAt overloads fall back to the level's ground id when no body covers the position.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

public interface PhysicsBodyLookup {
    /**
     * Knows no bodies: every lookup misses, and only the ground id of the queried dimension counts
     * as loaded.
     */
    PhysicsBodyLookup EMPTY = new PhysicsBodyLookup() {
        public Optional<BodyId> bodyAt(Level level, BlockPos pos) {
            return Optional.empty();
        }

        public BodyId ground(Level level) {
            return BodyId.ground(level.dimension());
        }

        public Optional<PhysicsBodyView> view(BodyId bodyId) {
            return Optional.empty();
        }

        public boolean isBodyLoaded(Level level, BodyId bodyId) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            // Example: a ground id for the overworld, queried with an overworld level, gives true;
            // a ground id from another dimension, or any non-ground id, gives false.
            return bodyId.isGround() && level.dimension().equals(bodyId.dimension());
        }
    };

    Optional<BodyId> bodyAt(Level level, BlockPos pos);

    default Optional<BodyId> bodyAt(Level level, Position pos) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pos, "pos");
        // BlockPos.containing floors each coordinate, so (1.7, -0.2, 3.0) maps to block (1, -1,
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
        // orElseGet means ground is only computed when no body is found.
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

    default Optional<PhysicsBodyView> body(BodyId bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        return view(bodyId);
    }

    Optional<PhysicsBodyView> view(BodyId bodyId);

    default Set<BodyId> liveBodies(Level level) {
        Objects.requireNonNull(level, "level");
        // By default no live bodies are reported.
        return Set.of();
    }

    boolean isBodyLoaded(Level level, BodyId bodyId);

    default boolean isBodyPresent(Level level, BodyId bodyId) {
        // By default, present means the same as loaded.
        return isBodyLoaded(level, bodyId);
    }
}
