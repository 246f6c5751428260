/*
 * Read-only view of one physics body's motion, mass and transforms, with helpers that move
 * positions and directions between the world, body and model frames. World conversions use the
 * supplied matrices, while the body/model conversion is a plain translation by centerOfMassModel,
 * so the body origin sits at that model point. Each helper has a form that writes into the
 * caller's vector and a form that allocates one. EMPTY is a shared placeholder with zero motion,
 * identity transforms, zero mass and sequence 0.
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
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

public interface PhysicsBodyView {
    /**
     * Ground id of the overworld, used as the id of the EMPTY view.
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

    /**
     * Views that do not override these report the all-zero boxes of the empty view.
     */
    default AABBdc worldAABBdc() {
        return EmptyPhysicsBodyView.ZERO_WORLD_AABB;
    }

    default AABBic modelAABBi() {
        return EmptyPhysicsBodyView.ZERO_MODEL_AABB;
    }

    double mass();

    double scale();

    long sequence();

    default Vector3d bodyToWorldPosition(Vector3dc localPos) {
        return bodyToWorldPosition(localPos, new Vector3d());
    }

    /**
     * Writes into dest and returns it. transformPosition includes the matrix translation.
     */
    default Vector3d bodyToWorldPosition(Vector3dc localPos, Vector3d dest) {
        Objects.requireNonNull(localPos, "localPos");
        Objects.requireNonNull(dest, "dest");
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

    /**
     * transformDirection skips the translation column. Example: a pure translation by (5, 0, 0)
     * maps direction (0, 1, 0) to (0, 1, 0) unchanged.
     */
    default Vector3d bodyToWorldDirection(Vector3dc localDirection, Vector3d dest) {
        Objects.requireNonNull(localDirection, "localDirection");
        Objects.requireNonNull(dest, "dest");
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
        // A translation only, with no rotation or scale. Example: with centerOfMassModel (0.5, 1,
        // 0.5), body point (0, 0, 0) becomes model point (0.5, 1, 0.5).
        return dest.set(bodyPos).add(centerOfMassModel());
    }

    default Vector3d modelToBodyPosition(Vector3dc modelPos) {
        return modelToBodyPosition(modelPos, new Vector3d());
    }

    default Vector3d modelToBodyPosition(Vector3dc modelPos, Vector3d dest) {
        Objects.requireNonNull(modelPos, "modelPos");
        Objects.requireNonNull(dest, "dest");
        // Exact inverse of bodyToModelPosition: subtracting the same offset turns model point
        // (0.5, 1, 0.5) back into (0, 0, 0).
        return dest.set(modelPos).sub(centerOfMassModel());
    }

    default Vector3d modelToWorldPosition(Vector3dc modelPos) {
        return modelToWorldPosition(modelPos, new Vector3d());
    }

    default Vector3d modelToWorldPosition(Vector3dc modelPos, Vector3d dest) {
        Objects.requireNonNull(modelPos, "modelPos");
        Objects.requireNonNull(dest, "dest");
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

    /**
     * All three must hold, so any view with a ground id, sequence 0 and mass 0 counts as empty,
     * not only the EMPTY instance.
     */
    default boolean isEmpty() {
        return sequence() == 0L
                && bodyId().isGround()
                && mass() == 0.0d;
    }

    /**
     * By default copies the current values through PhysicsSnapshot.copyOf; EMPTY overrides this to
     * return the shared PhysicsSnapshot.EMPTY.
     */
    default PhysicsSnapshot snapshot() {
        return PhysicsSnapshot.copyOf(this);
    }

    /**
     * Singleton with a private constructor. Its mutable JOML objects are exposed only through
     * read-only interfaces.
     */
    final class EmptyPhysicsBodyView implements PhysicsBodyView {
        private static final EmptyPhysicsBodyView INSTANCE = new EmptyPhysicsBodyView();
        /**
         * In JOML, a default-constructed Vector3d is (0, 0, 0), and default Quaterniond, Matrix3d
         * and Matrix4d instances are identities.
         */
        private static final Vector3dc ZERO_VECTOR = new Vector3d();
        private static final Quaterniondc IDENTITY_QUATERNION = new Quaterniond();
        private static final Matrix3dc IDENTITY_MATRIX_3 = new Matrix3d();
        private static final Matrix4dc IDENTITY_MATRIX_4 = new Matrix4d();
        /**
         * Zero-size boxes at the origin; the interface defaults for worldAABBdc and modelAABBi
         * return these same instances.
         */
        private static final AABBdc ZERO_WORLD_AABB = new AABBd(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        private static final AABBic ZERO_MODEL_AABB = new AABBi(0, 0, 0, 0, 0, 0);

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
        public AABBdc worldAABBdc() {
            return ZERO_WORLD_AABB;
        }

        @Override
        public AABBic modelAABBi() {
            return ZERO_MODEL_AABB;
        }

        @Override
        public double mass() {
            return 0.0d;
        }

        @Override
        public double scale() {
            // Scale is 1, the neutral factor, while mass is 0.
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
