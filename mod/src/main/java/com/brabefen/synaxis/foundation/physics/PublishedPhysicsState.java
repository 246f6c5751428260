/*
 * Keeps the latest published state of one physics body in two reusable buffers, so readers can
 * fetch it without locking. Readers call view() or snapshot(), which read whichever buffer the
 * atomic reference points at right now. Each publish or clear takes the object's monitor and
 * copies the incoming values into the inactive buffer. It then swaps that buffer in with getAndSet
 * and keeps the displaced buffer as the next write target. Because buffers are reused, a view
 * returned here keeps its values through the next publish but is rewritten in place by the one
 * after that.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBi;
import org.joml.primitives.AABBic;

final class PublishedPhysicsState {
    /**
     * Read without locking. It starts with a default buffer, so view() never returns null, and it
     * is only replaced by getAndSet inside a synchronized block.
     */
    private final AtomicReference<PhysicsBodyBuffer> active = new AtomicReference<>(new PhysicsBodyBuffer());
    /**
     * The buffer the next publish writes into. It is only touched under the monitor, so two
     * writers never fill it at once.
     */
    private PhysicsBodyBuffer inactive = new PhysicsBodyBuffer();

    /**
     * Returns the live buffer itself, not a copy. Trace: with X active and Y inactive, a publish
     * fills Y and makes it active, the next publish fills X, and the third overwrites Y, so a
     * reference held from the first publish changes at that point.
     */
    PhysicsBodyView view() {
        return active.get();
    }

    PhysicsSnapshot snapshot() {
        return view().snapshot();
    }

    void publish(PhysicsBodyView view) {
        // Null and empty views are both turned into a copy of the EMPTY view through clear(), so
        // readers see the same values either way.
        if (view == null || view.isEmpty()) {
            clear();
            return;
        }

        synchronized (this) {
            PhysicsBodyBuffer next = inactive;
            // The hidden buffer is filled completely before the swap, so a reader never sees a
            // half-copied body.
            next.set(view);
            // The buffer that was active becomes the next write target.
            inactive = active.getAndSet(next);
        }
    }

    /**
     * Does the same double-buffer swap as publish(view) but from loose values, with no empty
     * check. Null arguments fall back to the defaults chosen in set.
     */
    void publish(
        BodyId bodyId,
        org.joml.Vector3dc velocity,
        org.joml.Vector3dc omega,
        org.joml.Vector3dc positionWorld,
        org.joml.Vector3dc centerOfMassLocal,
        Quaterniondc orientation,
        org.joml.Matrix3dc inertiaTensor,
        org.joml.Matrix4dc bodyToWorld,
        org.joml.Matrix4dc worldToBody,
        org.joml.Matrix4dc modelToWorld,
        org.joml.Matrix4dc worldToModel,
        AABBdc worldAABBdc,
        AABBic modelAABBi,
        double mass,
        double scale,
        long sequence
    ) {
        synchronized (this) {
            PhysicsBodyBuffer next = inactive;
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
                worldAABBdc,
                modelAABBi,
                mass,
                scale,
                sequence
            );
            inactive = active.getAndSet(next);
        }
    }

    void clear() {
        synchronized (this) {
            PhysicsBodyBuffer next = inactive;
            // Copies PhysicsBodyView.EMPTY into the hidden buffer instead of pointing active at
            // EMPTY, so the active reference always holds a PhysicsBodyBuffer.
            next.set(PhysicsBodyView.EMPTY);
            inactive = active.getAndSet(next);
        }
    }

    /**
     * A mutable PhysicsBodyView whose fields are preallocated JOML objects filled in place by set,
     * so publishing allocates no new vectors or matrices. The getters hand out these same fields
     * through JOML's read-only interfaces.
     */
    private static final class PhysicsBodyBuffer implements PhysicsBodyView {
        /**
         * Until the first set, the buffer reports the overworld's ground body, with scale 1.0 and
         * zero mass and sequence.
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
        private final AABBd worldAABBdc = new AABBd(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        private final AABBi modelAABBi = new AABBi(0, 0, 0, 0, 0, 0);
        private double mass;
        private double scale = 1.0;
        private long sequence;

        /**
         * Copies every accessor of the source view. The source's centerOfMassModel lands in the
         * centerOfMassLocal field, which centerOfMassModel() returns.
         */
        private void set(PhysicsBodyView view) {
            set(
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
                view.worldAABBdc(),
                view.modelAABBi(),
                view.mass(),
                view.scale(),
                view.sequence()
            );
        }

        private void set(
            BodyId bodyId,
            org.joml.Vector3dc velocity,
            org.joml.Vector3dc omega,
            org.joml.Vector3dc positionWorld,
            org.joml.Vector3dc centerOfMassLocal,
            Quaterniondc orientation,
            org.joml.Matrix3dc inertiaTensor,
            org.joml.Matrix4dc bodyToWorld,
            org.joml.Matrix4dc worldToBody,
            org.joml.Matrix4dc modelToWorld,
            org.joml.Matrix4dc worldToModel,
            AABBdc worldAABBdc,
            AABBic modelAABBi,
            double mass,
            double scale,
            long sequence
        ) {
            // A null id is replaced by EMPTY's id rather than stored.
            this.bodyId = bodyId == null ? EMPTY.bodyId() : bodyId;
            // Each helper copies values into the existing object and never keeps the caller's
            // reference, so later changes to the arguments do not reach the published state.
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
            setAABB(this.worldAABBdc, worldAABBdc);
            setAABB(this.modelAABBi, modelAABBi);
            this.mass = mass;
            this.scale = scale;
            this.sequence = sequence;
        }

        @Override
        public BodyId bodyId() {
            return bodyId;
        }

        @Override
        public org.joml.Vector3dc velocity() {
            return velocity;
        }

        @Override
        public org.joml.Vector3dc omega() {
            return omega;
        }

        @Override
        public org.joml.Vector3dc positionWorld() {
            return positionWorld;
        }

        @Override
        public org.joml.Vector3dc centerOfMassModel() {
            return centerOfMassLocal;
        }

        @Override
        public Quaterniondc orientation() {
            return orientation;
        }

        @Override
        public org.joml.Matrix3dc inertiaTensor() {
            return inertiaTensor;
        }

        @Override
        public org.joml.Matrix4dc bodyToWorld() {
            return bodyToWorld;
        }

        @Override
        public org.joml.Matrix4dc worldToBody() {
            return worldToBody;
        }

        @Override
        public org.joml.Matrix4dc modelToWorld() {
            return modelToWorld;
        }

        @Override
        public org.joml.Matrix4dc worldToModel() {
            return worldToModel;
        }

        @Override
        public AABBdc worldAABBdc() {
            return worldAABBdc;
        }

        @Override
        public AABBic modelAABBi() {
            return modelAABBi;
        }

        @Override
        public double mass() {
            return mass;
        }

        @Override
        public double scale() {
            return scale;
        }

        @Override
        public long sequence() {
            return sequence;
        }

        /**
         * A null vector becomes zero.
         */
        private static void setVector(Vector3d target, org.joml.Vector3dc value) {
            if (value == null) {
                target.zero();
                return;
            }
            target.set(value);
        }

        /**
         * A null rotation becomes identity, as does a null matrix in both setMatrix overloads, so
         * a missing transform maps points to themselves.
         */
        private static void setQuaternion(Quaterniond target, Quaterniondc value) {
            if (value == null) {
                target.identity();
                return;
            }
            target.set(value);
        }

        private static void setMatrix(Matrix3d target, org.joml.Matrix3dc value) {
            if (value == null) {
                target.identity();
                return;
            }
            target.set(value);
        }

        private static void setMatrix(Matrix4d target, org.joml.Matrix4dc value) {
            if (value == null) {
                target.identity();
                return;
            }
            target.set(value);
        }

        /**
         * A null box collapses to a zero-size box at the origin, for both the double and the
         * integer bounds.
         */
        private static void setAABB(AABBd target, AABBdc value) {
            if (value == null) {
                target.setMin(0.0, 0.0, 0.0).setMax(0.0, 0.0, 0.0);
                return;
            }
            target.set(value);
        }

        private static void setAABB(AABBi target, AABBic value) {
            if (value == null) {
                target.setMin(0, 0, 0).setMax(0, 0, 0);
                return;
            }
            target.set(value);
        }
    }
}
