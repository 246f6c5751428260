/*
 * Read-only view of one body's published state: velocities, pose, mass properties, and four
 * transforms between world, body and model frames. The default helpers apply those matrices to
 * points or directions. Each writes either into a destination the caller supplies or into a fresh
 * vector. Body and model coordinates differ only by the centre of mass. EMPTY is a shared identity
 * placeholder whose isEmpty is true and whose snapshot is PhysicsSnapshot.EMPTY.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.Objects;

import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Read-only view of a physics body's published state.
 */
public interface PhysicsBodyView {
    /**
     * Overworld ground id, returned as the id of the empty view.
     */
    BodyId EMPTY_BODY_ID = BodyId.ground(Level.OVERWORLD);

    PhysicsBodyView EMPTY = EmptyPhysicsBodyView.INSTANCE;

    BodyId bodyId();

    Vector3dc velocity();

    Vector3dc omega();

    Vector3dc positionWorld();

    Vector3dc centerOfMassModel();

    Quaterniondc orientation();

    Matrix3dc inertiaTensor();

    Matrix4dc bodyToWorld();

    Matrix4dc worldToBody();

    Matrix4dc modelToWorld();

    Matrix4dc worldToModel();

    double mass();

    double scale();

    long sequence();

    /**
     * The one-argument forms allocate a new Vector3d on each call. Hot loops can pass a reused
     * dest to the two-argument form instead.
     */
    default Vector3d bodyToWorldPosition(Vector3dc localPos) {
        return bodyToWorldPosition(localPos, new Vector3d());
    }

    default Vector3d bodyToWorldPosition(Vector3dc localPos, Vector3d dest) {
        Objects.requireNonNull(localPos, "localPos");
        Objects.requireNonNull(dest, "dest");
        // transformPosition applies the full 4x4 matrix including translation. A local point at
        // the body origin therefore maps to the matrix's translation in world space.
        return bodyToWorld().transformPosition(localPos, dest);
    }

    default Vector3d worldToBodyPosition(Vector3dc worldPos) {
        return worldToBodyPosition(worldPos, new Vector3d());
    }

    default Vector3d worldToBodyPosition(Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(dest, "dest");
        return worldToBody().transformPosition(worldPos, dest);
    }

    default Vector3d bodyToWorldDirection(Vector3dc localDirection) {
        return bodyToWorldDirection(localDirection, new Vector3d());
    }

    default Vector3d bodyToWorldDirection(Vector3dc localDirection, Vector3d dest) {
        Objects.requireNonNull(localDirection, "localDirection");
        Objects.requireNonNull(dest, "dest");
        // transformDirection uses only the upper 3x3 part and ignores translation, so directions
        // and velocities are not shifted by the body's position.
        return bodyToWorld().transformDirection(localDirection, dest);
    }

    default Vector3d worldToBodyDirection(Vector3dc worldDirection) {
        return worldToBodyDirection(worldDirection, new Vector3d());
    }

    default Vector3d worldToBodyDirection(Vector3dc worldDirection, Vector3d dest) {
        Objects.requireNonNull(worldDirection, "worldDirection");
        Objects.requireNonNull(dest, "dest");
        return worldToBody().transformDirection(worldDirection, dest);
    }

    default Vector3d bodyToModelPosition(Vector3dc bodyPos) {
        return bodyToModelPosition(bodyPos, new Vector3d());
    }

    default Vector3d bodyToModelPosition(Vector3dc bodyPos, Vector3d dest) {
        Objects.requireNonNull(bodyPos, "bodyPos");
        Objects.requireNonNull(dest, "dest");
        // Body coordinates are model coordinates minus the centre of mass. With a centre of (0.5,
        // 1, 0.5), body point (0, 0, 0) is model point (0.5, 1, 0.5).
        return dest.set(bodyPos).add(centerOfMassModel());
    }

    default Vector3d modelToBodyPosition(Vector3dc modelPos) {
        return modelToBodyPosition(modelPos, new Vector3d());
    }

    default Vector3d modelToBodyPosition(Vector3dc modelPos, Vector3d dest) {
        Objects.requireNonNull(modelPos, "modelPos");
        Objects.requireNonNull(dest, "dest");
        // Inverse of bodyToModelPosition: with that same centre, model point (0.5, 1, 0.5) returns
        // (0, 0, 0).
        return dest.set(modelPos).sub(centerOfMassModel());
    }

    default Vector3d modelToWorldPosition(Vector3dc modelPos) {
        return modelToWorldPosition(modelPos, new Vector3d());
    }

    default Vector3d modelToWorldPosition(Vector3dc modelPos, Vector3d dest) {
        Objects.requireNonNull(modelPos, "modelPos");
        Objects.requireNonNull(dest, "dest");
        // Uses the published modelToWorld matrix directly, not bodyToWorld combined with the
        // centre-of-mass shift.
        return modelToWorld().transformPosition(modelPos, dest);
    }

    default Vector3d worldToModelPosition(Vector3dc worldPos) {
        return worldToModelPosition(worldPos, new Vector3d());
    }

    default Vector3d worldToModelPosition(Vector3dc worldPos, Vector3d dest) {
        Objects.requireNonNull(worldPos, "worldPos");
        Objects.requireNonNull(dest, "dest");
        return worldToModel().transformPosition(worldPos, dest);
    }

    default boolean isEmpty() {
        // All three conditions must hold, so a ground-body view with a nonzero sequence or mass is
        // not empty. Mass is compared exactly, so any nonzero mass, however small, makes the view
        // non-empty.
        return sequence() == 0L && bodyId().isGround() && mass() == 0.0d;
    }

    default PhysicsSnapshot snapshot() {
        // Copies the current values through PhysicsSnapshot.copyOf. The empty view overrides this
        // to return the shared EMPTY snapshot instead.
        return PhysicsSnapshot.copyOf(this);
    }

    /**
     * Singleton view of nothing: zero vectors, identity rotation and matrices, zero mass, unit
     * scale and sequence 0, which together satisfy isEmpty.
     */
    final class EmptyPhysicsBodyView implements PhysicsBodyView {
        private static final EmptyPhysicsBodyView INSTANCE = new EmptyPhysicsBodyView();
        /**
         * These constants are shared by every call and handed out only through the read-only JOML
         * interfaces.
         */
        private static final Vector3dc ZERO_VECTOR = new Vector3d();
        private static final Quaterniondc IDENTITY_QUATERNION = new Quaterniond();
        private static final Matrix3dc IDENTITY_MATRIX_3 = new Matrix3d();
        private static final Matrix4dc IDENTITY_MATRIX_4 = new Matrix4d();

        private EmptyPhysicsBodyView() {
        }

        @Override
        public BodyId bodyId() {
            return EMPTY_BODY_ID;
        }

        @Override
        public Vector3dc velocity() {
            return ZERO_VECTOR;
        }

        @Override
        public Vector3dc omega() {
            return ZERO_VECTOR;
        }

        @Override
        public Vector3dc positionWorld() {
            return ZERO_VECTOR;
        }

        @Override
        public Vector3dc centerOfMassModel() {
            return ZERO_VECTOR;
        }

        @Override
        public Quaterniondc orientation() {
            return IDENTITY_QUATERNION;
        }

        @Override
        public Matrix3dc inertiaTensor() {
            return IDENTITY_MATRIX_3;
        }

        @Override
        public Matrix4dc bodyToWorld() {
            return IDENTITY_MATRIX_4;
        }

        @Override
        public Matrix4dc worldToBody() {
            return IDENTITY_MATRIX_4;
        }

        @Override
        public Matrix4dc modelToWorld() {
            return IDENTITY_MATRIX_4;
        }

        @Override
        public Matrix4dc worldToModel() {
            return IDENTITY_MATRIX_4;
        }

        @Override
        public double mass() {
            return 0.0d;
        }

        @Override
        public double scale() {
            // Unit scale rather than zero keeps the value neutral when it multiplies.
            return 1.0d;
        }

        @Override
        public long sequence() {
            return 0L;
        }

        @Override
        public PhysicsSnapshot snapshot() {
            return PhysicsSnapshot.EMPTY;
        }
    }
}
