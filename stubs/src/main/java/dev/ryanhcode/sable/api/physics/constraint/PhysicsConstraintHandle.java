// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3d;

/**
 * A live constraint in a physics pipeline. It stays valid until it is removed, or until one of its
 * bodies leaves the pipeline. Settings are kept as set; nothing is simulated.
 */
public interface PhysicsConstraintHandle {
    boolean isValid();

    /** Removes the constraint from its pipeline; the handle is invalid afterwards. */
    void remove();

    void setContactsEnabled(boolean enabled);

    boolean contactsEnabled();

    /** The configuration the constraint was created with. */
    PhysicsConstraintConfiguration<?> configuration();

    /**
     * Writes the impulses the joint applied in the last step. With no simulation nothing is ever
     * applied, so both are the last values the pipeline recorded (zero unless set).
     */
    void getJointImpulses(Vector3d linearImpulse, Vector3d angularImpulse);
}
