/*
 * Gives editor tools control over a level's Sable physics system: reading and toggling its pause
 * flag, copying a body's latest snapshot, and teleporting a body. The physics system is found
 * through the level's SubLevelContainer, and a null level, a level without a container, or a body
 * from another dimension makes a method return false or empty. teleport finds the body's server
 * sub-level through SableBodyLookup, moves it through the physics pipeline and then republishes
 * its snapshot to the PhysicsRuntime.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;
import com.brabefen.synaxis.foundation.physics.editor.PhysicsEditorAccess;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SablePhysicsEditorAccess implements PhysicsEditorAccess {
    private final SableBodyLookup lookup;
    private final PhysicsRuntime runtime;

    public SablePhysicsEditorAccess(SableBodyLookup lookup, PhysicsRuntime runtime) {
        this.lookup = lookup;
        this.runtime = runtime;
    }

    @Override
    public boolean paused(ServerLevel level) {
        SubLevelPhysicsSystem physicsSystem = physicsSystem(level).orElse(null);
        // A level without a container reads as not paused.
        return physicsSystem != null && physicsSystem.getPaused();
    }

    @Override
    public boolean setPaused(ServerLevel level, boolean paused) {
        SubLevelPhysicsSystem physicsSystem = physicsSystem(level).orElse(null);
        if (physicsSystem == null) {
            return false;
        }
        boolean previous = physicsSystem.getPaused();
        physicsSystem.setPaused(paused);
        // Returns the flag from before the change; false also comes back when the level has no
        // physics system, so the result alone does not show whether anything was changed.
        return previous;
    }

    @Override
    public Optional<PhysicsSnapshot> snapshot(ServerLevel level, BodyId bodyId) {
        if (!validLevelBody(level, bodyId)) {
            return Optional.empty();
        }
        // copyOf gives the caller its own copy of the runtime's latest view; empty when the
        // runtime has none for the body.
        return runtime.readLatest(bodyId).map(PhysicsSnapshot::copyOf);
    }

    @Override
    public boolean teleport(
            ServerLevel level,
            BodyId bodyId,
            Vector3dc position,
            Quaterniondc orientation,
            boolean resetVelocity
    ) {
        // Ground bodies cannot be teleported, and null position or orientation rejects the call
        // before any lookup.
        if (!validLevelBody(level, bodyId) || bodyId.isGround() || position == null || orientation == null) {
            return false;
        }
        SubLevelPhysicsSystem physicsSystem = physicsSystem(level).orElse(null);
        if (physicsSystem == null) {
            return false;
        }
        ServerSubLevel subLevel = lookup.serverSubLevel(level, bodyId).orElse(null);
        if (subLevel == null || subLevel.isRemoved()) {
            return false;
        }
        // The caller's values are copied and the orientation normalized, so (0, 0, 0, 2) becomes
        // (0, 0, 0, 1), the pipeline gets a unit rotation, and the arguments are left unchanged.
        Vector3d safePosition = new Vector3d(position);
        Quaterniond safeOrientation = new Quaterniond(orientation).normalize();
        physicsSystem.getPipeline().teleport(subLevel, safePosition, safeOrientation);
        if (resetVelocity) {
            physicsSystem.getPipeline().resetVelocity(subLevel);
        }
        // After the move and optional velocity reset the body is woken, then its snapshot is
        // published so PhysicsRuntime readers see the new pose without waiting for the next step.
        physicsSystem.getPipeline().wakeUp(subLevel);
        SableSnapshots.publishTo(runtime.body(bodyId), physicsSystem, subLevel);
        return true;
    }

    private static Optional<SubLevelPhysicsSystem> physicsSystem(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? Optional.empty() : Optional.of(container.physicsSystem());
    }

    private static boolean validLevelBody(ServerLevel level, BodyId bodyId) {
        return level != null && bodyId != null && level.dimension().equals(bodyId.dimension());
    }
}
