// Stand-in for Sable's dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.handle;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** The rigid-body state of one body: its velocities and whether it sleeps. Values hold what was last set. */
public class RigidBodyHandle {
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private boolean sleeping;

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    public void setLinearVelocity(Vector3dc velocity) {
        linearVelocity.set(velocity);
    }

    public void setAngularVelocity(Vector3dc velocity) {
        angularVelocity.set(velocity);
    }

    public void resetVelocity() {
        linearVelocity.zero();
        angularVelocity.zero();
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public void wakeUp() {
        sleeping = false;
    }
}
