/*
 * Adapts the physics layer's pose-sink interface to the Sable physics pipeline for one fixed
 * server sub-level. Each call forwards to the pipeline with that sub-level, so one instance is
 * bound to exactly one body.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.PhysicsPoseSink;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Objects;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

public final class SablePoseSink implements PhysicsPoseSink {
    private final PhysicsPipeline pipeline;
    private final ServerSubLevel subLevel;

    public SablePoseSink(final PhysicsPipeline pipeline, final ServerSubLevel subLevel) {
        // Null pipeline or sub-level fails here with an exception at construction, not later on
        // the first forwarded call.
        this.pipeline = Objects.requireNonNull(pipeline);
        this.subLevel = Objects.requireNonNull(subLevel);
    }

    @Override
    public void setWorldPose(final Vector3dc position, final Quaterniondc orientation) {
        // Position and orientation are applied together as a teleport rather than as motion.
        this.pipeline.teleport(this.subLevel, position, orientation);
    }

    @Override
    public void resetVelocity() {
        this.pipeline.resetVelocity(this.subLevel);
    }

    @Override
    public void wakeUp() {
        this.pipeline.wakeUp(this.subLevel);
    }
}
