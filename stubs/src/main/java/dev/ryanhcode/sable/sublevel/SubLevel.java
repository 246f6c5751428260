// Stand-in for Sable's dev.ryanhcode.sable.sublevel.SubLevel: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;

/**
 * A body of blocks that moves as one: an id, the plot that holds its blocks (model space) and its
 * pose in the level. The last pose is the pose before the latest change, for interpolation.
 */
public abstract class SubLevel {
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose = new Pose3d();
    private final Pose3d lastPose = new Pose3d();
    private boolean removed;
    private SubLevelContainer container;

    protected SubLevel(UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        this.uniqueId = uniqueId;
        this.plot = plot;
        if (pose != null) {
            this.logicalPose.set(pose);
        }
        this.lastPose.set(this.logicalPose);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** The current pose; the pipeline writes it in place. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** The pose before the latest update. */
    public Pose3d lastPose() {
        return lastPose;
    }

    /** Makes the current pose the last pose, then sets the new current pose. */
    public void updatePose(Pose3dc pose) {
        lastPose.set(logicalPose);
        logicalPose.set(pose);
    }

    /** The container the body was put in, or null before that. */
    @Nullable
    public SubLevelContainer getContainer() {
        return container;
    }

    /** Called by the container that takes the body. */
    public void attachTo(SubLevelContainer container) {
        this.container = container;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        this.removed = true;
    }

    /** The world-space box around the body's blocks at the current pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3d box = new BoundingBox3d();
        if (plot.getBoundingBox().volume() == 0) {
            org.joml.Vector3dc p = logicalPose.position();
            return box.set(p.x(), p.y(), p.z(), p.x(), p.y(), p.z());
        }
        return box.setTransformed(plot.getBoundingBox(), logicalPose.bakeIntoMatrix(new Matrix4d()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + ", plot " + plot.getX() + ", " + plot.getZ() + (removed ? ", removed" : "") + "]";
    }
}
