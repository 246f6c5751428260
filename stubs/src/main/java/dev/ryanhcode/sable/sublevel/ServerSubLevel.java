// Stand-in for Sable's dev.ryanhcode.sable.sublevel.ServerSubLevel: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.force.ForceGroup;
import dev.ryanhcode.sable.api.physics.force.QueuedForceGroup;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** A body on the server: its level, mass and the forces queued on it for the next step. */
public class ServerSubLevel extends SubLevel implements PhysicsPipelineBody {
    private final ServerLevel level;
    private final MassData massTracker = new MassData();
    private final Map<ForceGroup, QueuedForceGroup> queuedForceGroups = new LinkedHashMap<>();

    public ServerSubLevel(ServerLevel level, UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        super(uniqueId, plot, pose);
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MassData getMassTracker() {
        return massTracker;
    }

    public QueuedForceGroup getOrCreateQueuedForceGroup(ForceGroup group) {
        return queuedForceGroups.computeIfAbsent(group, g -> new QueuedForceGroup(g, massTracker.getCenterOfMass()));
    }

    public Collection<QueuedForceGroup> getQueuedForceGroups() {
        return List.copyOf(queuedForceGroups.values());
    }

    /** Clears the queued forces; the pipeline calls it at the start of each step. */
    public void resetQueuedForces() {
        for (QueuedForceGroup group : queuedForceGroups.values()) {
            group.reset();
        }
    }

    /** Adds a block (plot coordinates) to the body and recomputes its mass. */
    public void addBlock(BlockPos pos) {
        if (getPlot().addBlock(pos)) {
            updateMass();
        }
    }

    public void removeBlock(BlockPos pos) {
        if (getPlot().removeBlock(pos)) {
            updateMass();
        }
    }

    /** Derives mass, center of mass and inertia from the block set; the rotation point follows the center of mass. */
    public void updateMass() {
        massTracker.recompute(getPlot().cells());
        if (massTracker.getMass() > 0) {
            org.joml.Vector3d world = logicalPose().transformPosition(massTracker.getCenterOfMass(), new org.joml.Vector3d());
            logicalPose().position().set(world);
            logicalPose().rotationPoint().set(massTracker.getCenterOfMass());
            lastPose().set(logicalPose());
        }
    }
}
