// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.QueuedForceGroup: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The impulses one force group queued on one body for the coming step. A point impulse adds its
 * linear part and its torque about the center of mass to the total, and is recorded.
 */
public class QueuedForceGroup {
    private final ForceGroup group;
    private final Vector3dc centerOfMass;
    private final ForceTotal forceTotal = new ForceTotal();
    private final List<PointForce> pointForces = new ArrayList<>();

    /** @param centerOfMass the body's center of mass in model space, read at each point impulse */
    public QueuedForceGroup(ForceGroup group, Vector3dc centerOfMass) {
        this.group = group;
        this.centerOfMass = centerOfMass;
    }

    public ForceGroup getGroup() {
        return group;
    }

    public ForceTotal getForceTotal() {
        return forceTotal;
    }

    /** @param point model-space point; @param impulse body-local impulse */
    public void applyAndRecordPointForce(Vector3dc point, Vector3dc impulse) {
        Vector3d arm = new Vector3d(point).sub(centerOfMass);
        forceTotal.applyLinearImpulse(impulse);
        forceTotal.applyTorqueImpulse(arm.cross(impulse, new Vector3d()));
        pointForces.add(new PointForce(new Vector3d(point), new Vector3d(impulse)));
    }

    public List<PointForce> getRecordedPointForces() {
        return Collections.unmodifiableList(pointForces);
    }

    public void reset() {
        forceTotal.reset();
        pointForces.clear();
    }

    public record PointForce(Vector3dc point, Vector3dc impulse) {
    }
}
