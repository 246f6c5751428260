// Stand-in for Sable's dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.server.level.ServerLevel;

/**
 * Runs the physics of one server level. Each {@link #tick()} (one server tick) is split into
 * substeps; before each substep the physics-tick listeners run, then the pipeline steps, then the
 * post-physics-tick listeners run. A paused system does not tick.
 */
public class SubLevelPhysicsSystem {
    public static final double TICK_SECONDS = 0.05;

    private final ServerSubLevelContainer container;
    private final RapierPhysicsPipeline pipeline;
    private boolean paused;
    private int substeps = 1;
    private long ticks;

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
        this.pipeline = new RapierPhysicsPipeline(container.getLevel());
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    public ServerSubLevelContainer getContainer() {
        return container;
    }

    public RapierPhysicsPipeline getPipeline() {
        return pipeline;
    }

    /** The rigid body of a body of this level; one is made if the body has none yet. */
    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        RigidBodyHandle handle = pipeline.getHandle(subLevel);
        return handle != null ? handle : pipeline.addBody(subLevel);
    }

    public boolean getPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public int getSubsteps() {
        return substeps;
    }

    public void setSubsteps(int substeps) {
        this.substeps = Math.max(1, substeps);
    }

    public long getTicks() {
        return ticks;
    }

    /** One server tick of physics. */
    public void tick() {
        if (paused) {
            return;
        }
        ticks++;
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
                serverSubLevel.lastPose().set(serverSubLevel.logicalPose());
                serverSubLevel.resetQueuedForces();
            }
        }
        double timeStep = TICK_SECONDS / substeps;
        for (int i = 0; i < substeps; i++) {
            SableEventPlatform.INSTANCE.firePhysicsTick(this, timeStep);
            pipeline.step(timeStep);
            SableEventPlatform.INSTANCE.firePostPhysicsTick(this, timeStep);
        }
    }
}
