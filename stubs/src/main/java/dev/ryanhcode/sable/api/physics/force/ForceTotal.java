// Stand-in for Sable's dev.ryanhcode.sable.api.physics.force.ForceTotal: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.force;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Sums of linear and angular impulses in body-local space. */
public class ForceTotal {
    private final Vector3d linearImpulse = new Vector3d();
    private final Vector3d torqueImpulse = new Vector3d();

    public void applyLinearImpulse(Vector3dc impulse) {
        linearImpulse.add(impulse);
    }

    public void applyTorqueImpulse(Vector3dc impulse) {
        torqueImpulse.add(impulse);
    }

    public Vector3dc getLinearImpulse() {
        return linearImpulse;
    }

    public Vector3dc getTorqueImpulse() {
        return torqueImpulse;
    }

    public void reset() {
        linearImpulse.zero();
        torqueImpulse.zero();
    }
}
