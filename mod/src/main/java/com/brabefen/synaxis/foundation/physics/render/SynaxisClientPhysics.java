/*
 * Holds the client's active render and mount lookups in static fields and forwards each query to
 * them. Until register is called, both are the EMPTY implementations, and each register call
 * replaces both together.
 */
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class SynaxisClientPhysics {
    private static PhysicsRenderLookup renderLookup = PhysicsRenderLookup.EMPTY;
    private static PhysicsMountLookup mountLookup = PhysicsMountLookup.EMPTY;

    private SynaxisClientPhysics() {}

    public static void register(PhysicsRenderLookup renderLookup, PhysicsMountLookup mountLookup) {
        // Null arguments fall back to EMPTY, so the getters and forwarding methods never see a
        // null lookup.
        SynaxisClientPhysics.renderLookup = renderLookup == null ? PhysicsRenderLookup.EMPTY : renderLookup;
        SynaxisClientPhysics.mountLookup = mountLookup == null ? PhysicsMountLookup.EMPTY : mountLookup;
    }

    public static PhysicsRenderLookup renderLookup() {
        return renderLookup;
    }

    public static PhysicsMountLookup mountLookup() {
        return mountLookup;
    }

    public static Optional<PhysicsRenderView> readRender(Level level, BlockPos pos, float partialTicks) {
        return renderLookup.readRender(level, pos, partialTicks);
    }

    public static Optional<PhysicsRenderView> readRender(BodyId bodyId, float partialTicks) {
        return renderLookup.readRender(bodyId, partialTicks);
    }

    public static PhysicsRenderView readSelfRender(Level level, BlockPos pos, float partialTicks) {
        // Unlike readRender, returns a view directly, using the lookup's identity ground when no
        // body covers pos.
        return renderLookup.readSelfRender(level, pos, partialTicks);
    }

    public static Optional<MountedBodyView> mountedBody(Entity entity, float partialTicks) {
        return mountLookup.mountedBody(entity, partialTicks);
    }
}
