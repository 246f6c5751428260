/*
 * Declares the server-side operations an editor performs on physics bodies in a level: reading and
 * toggling a pause flag, reading one body's snapshot, and teleporting a body to a position and
 * orientation, optionally resetting its velocity. The boolean results report whether the operation
 * took effect.
 */
package com.brabefen.synaxis.foundation.physics.editor;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public interface PhysicsEditorAccess {

    /**
     * Used when no physics backend is available: nothing reads as paused, no snapshot exists, and
     * each change returns false without doing anything.
     */
    PhysicsEditorAccess EMPTY = new PhysicsEditorAccess() {
        @Override
        public boolean paused(ServerLevel level) {
            return false;
        }

        @Override
        public boolean setPaused(ServerLevel level, boolean paused) {
            return false;
        }

        @Override
        public Optional<PhysicsSnapshot> snapshot(ServerLevel level, BodyId bodyId) {
            return Optional.empty();
        }

        @Override
        public boolean teleport(ServerLevel level, BodyId bodyId, Vector3dc position, Quaterniondc orientation, boolean resetVelocity) {
            return false;
        }
    };

    boolean paused(ServerLevel level);

    boolean setPaused(ServerLevel level, boolean paused);

    Optional<PhysicsSnapshot> snapshot(ServerLevel level, BodyId bodyId);

    boolean teleport(
            ServerLevel level,
            BodyId bodyId,
            Vector3dc position,
            Quaterniondc orientation,
            boolean resetVelocity
    );

}
