/*
 * Publishes one physics body's state to readers through two reusable buffers. Writers synchronize
 * on this object, copy new values into the buffer that isn't visible, and swap it in with
 * getAndSet; the previously visible buffer becomes the next write target. Readers call view() or
 * snapshot() without locking. Publishing a null or empty view, or calling clear(), writes the
 * EMPTY view's values instead of clearing the reference, so view() never returns null.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

final class PublishedPhysicsState {
    // Double buffer: writers fill the inactive buffer, then swap it in as the active one read by view().
    private final AtomicReference<PhysicsBodyBuffer> active = new AtomicReference<>(new PhysicsBodyBuffer());
    /**
     * Read and replaced only inside synchronized(this), so it needs no atomic wrapper; each swap
     * keeps it a different object from the active buffer.
     */
    private PhysicsBodyBuffer inactive = new PhysicsBodyBuffer();

    /**
     * Returns the live buffer, not a copy: two publishes later the same object becomes the write
     * target again and its fields are overwritten in place.
     */
    PhysicsBodyView view() {
        return this.active.get();
    }

    /**
     * Reads the active buffer once and asks that buffer for its snapshot.
     */
    PhysicsSnapshot snapshot() {
        return this.view().snapshot();
    }

    /**
     * A null or empty view is handed to clear(), so the previous body's values are replaced rather
     * than left visible.
     */
    void publish(PhysicsBodyView view) {
        if (view == null || view.isEmpty()) {
            this.clear();
            return;
        }
        // The lock stops two writers from filling the same inactive buffer at once; readers never
        // take it.
        synchronized (this) {
            PhysicsBodyBuffer next = this.inactive;
            // Filling happens before the swap, and the AtomicReference write makes these field
            // writes visible to any reader that later gets this buffer.
            next.set(view);
            // The filled buffer becomes active, and the buffer readers had becomes the next write
            // target.
            this.inactive = this.active.getAndSet(next);
        }
    }

    /**
     * Field-by-field variant. A null vector becomes zero, a null rotation or matrix becomes
     * identity, and a null bodyId becomes the EMPTY view's id.
     */
    void publish(
        BodyId bodyId,
        Vector3dc velocity,
        Vector3dc omega,
        Vector3dc positionWorld,
        Vector3dc centerOfMassLocal,
        Quaterniondc orientation,
        Matrix3dc inertiaTensor,
        Matrix4dc bodyToWorld,
        Matrix4dc worldToBody,
        Matrix4dc modelToWorld,
        Matrix4dc worldToModel,
        double mass,
        double scale,
        long sequence
    ) {
        synchronized (this) {
            PhysicsBodyBuffer next = this.inactive;
            next.set(
                bodyId,
                velocity,
                omega,
                positionWorld,
                centerOfMassLocal,
                orientation,
                inertiaTensor,
                bodyToWorld,
                worldToBody,
                modelToWorld,
                worldToModel,
                mass,
                scale,
                sequence
            );
            this.inactive = this.active.getAndSet(next);
        }
    }

    /**
     * Writes PhysicsBodyView.EMPTY's values through the same swap instead of nulling the
     * reference.
     */
    void clear() {
        synchronized (this) {
            PhysicsBodyBuffer next = this.inactive;
            next.set(PhysicsBodyView.EMPTY);
            this.inactive = this.active.getAndSet(next);
        }
    }

    /**
     * Mutable PhysicsBodyView whose JOML objects are reused across publishes. The getters hand out
     * the internal objects through their read-only interfaces, so the values change when the
     * buffer is refilled.
     */
    private static final class PhysicsBodyBuffer implements PhysicsBodyView {
        /**
         * Values before any publish: the overworld ground id, zero vectors, identity rotation and
         * matrices, mass 0 and scale 1.
         */
        private BodyId bodyId = BodyId.ground(Level.OVERWORLD);
        private final Vector3d velocity = new Vector3d();
        private final Vector3d omega = new Vector3d();
        private final Vector3d positionWorld = new Vector3d();
        private final Vector3d centerOfMassLocal = new Vector3d();
        private final Quaterniond orientation = new Quaterniond();
        private final Matrix3d inertiaTensor = new Matrix3d();
        private final Matrix4d bodyToWorld = new Matrix4d();
        private final Matrix4d worldToBody = new Matrix4d();
        private final Matrix4d modelToWorld = new Matrix4d();
        private final Matrix4d worldToModel = new Matrix4d();
        private double mass;
        private double scale = 1.0;
        private long sequence;

        /**
         * Copies another view; its centerOfMassModel() value is stored in the centerOfMassLocal
         * field.
         */
        private void set(PhysicsBodyView view) {
            this.set(
                view.bodyId(),
                view.velocity(),
                view.omega(),
                view.positionWorld(),
                view.centerOfMassModel(),
                view.orientation(),
                view.inertiaTensor(),
                view.bodyToWorld(),
                view.worldToBody(),
                view.modelToWorld(),
                view.worldToModel(),
                view.mass(),
                view.scale(),
                view.sequence()
            );
        }

        private void set(
            BodyId bodyId,
            Vector3dc velocity,
            Vector3dc omega,
            Vector3dc positionWorld,
            Vector3dc centerOfMassLocal,
            Quaterniondc orientation,
            Matrix3dc inertiaTensor,
            Matrix4dc bodyToWorld,
            Matrix4dc worldToBody,
            Matrix4dc modelToWorld,
            Matrix4dc worldToModel,
            double mass,
            double scale,
            long sequence
        ) {
            // A null id falls back to the EMPTY view's id, so bodyId() never returns null.
            this.bodyId = bodyId == null ? PhysicsBodyView.EMPTY.bodyId() : bodyId;
            setVector(this.velocity, velocity);
            setVector(this.omega, omega);
            setVector(this.positionWorld, positionWorld);
            setVector(this.centerOfMassLocal, centerOfMassLocal);
            setQuaternion(this.orientation, orientation);
            setMatrix(this.inertiaTensor, inertiaTensor);
            setMatrix(this.bodyToWorld, bodyToWorld);
            setMatrix(this.worldToBody, worldToBody);
            setMatrix(this.modelToWorld, modelToWorld);
            setMatrix(this.worldToModel, worldToModel);
            // Scalars are copied as given, with no range check on mass or scale.
            this.mass = mass;
            this.scale = scale;
            this.sequence = sequence;
        }

        @Override
        public BodyId bodyId() {
            return this.bodyId;
        }

        @Override
        public Vector3dc velocity() {
            return this.velocity;
        }

        @Override
        public Vector3dc omega() {
            return this.omega;
        }

        @Override
        public Vector3dc positionWorld() {
            return this.positionWorld;
        }

        @Override
        public Vector3dc centerOfMassModel() {
            return this.centerOfMassLocal;
        }

        @Override
        public Quaterniondc orientation() {
            return this.orientation;
        }

        @Override
        public Matrix3dc inertiaTensor() {
            return this.inertiaTensor;
        }

        @Override
        public Matrix4dc bodyToWorld() {
            return this.bodyToWorld;
        }

        @Override
        public Matrix4dc worldToBody() {
            return this.worldToBody;
        }

        @Override
        public Matrix4dc modelToWorld() {
            return this.modelToWorld;
        }

        @Override
        public Matrix4dc worldToModel() {
            return this.worldToModel;
        }

        @Override
        public double mass() {
            return this.mass;
        }

        @Override
        public double scale() {
            return this.scale;
        }

        @Override
        public long sequence() {
            return this.sequence;
        }

        /**
         * Null becomes the zero vector; otherwise the components are copied, so the buffer never
         * keeps the caller's object.
         */
        private static void setVector(Vector3d target, Vector3dc value) {
            if (value == null) {
                target.zero();
            } else {
                target.set(value);
            }
        }

        /**
         * Null becomes the identity rotation; otherwise the components are copied.
         */
        private static void setQuaternion(Quaterniond target, Quaterniondc value) {
            if (value == null) {
                target.identity();
            } else {
                target.set(value);
            }
        }

        /**
         * Null becomes the identity 3x3 matrix.
         */
        private static void setMatrix(Matrix3d target, Matrix3dc value) {
            if (value == null) {
                target.identity();
            } else {
                target.set(value);
            }
        }

        /**
         * Null becomes the identity 4x4 matrix.
         */
        private static void setMatrix(Matrix4d target, Matrix4dc value) {
            if (value == null) {
                target.identity();
            } else {
                target.set(value);
            }
        }
    }
}
