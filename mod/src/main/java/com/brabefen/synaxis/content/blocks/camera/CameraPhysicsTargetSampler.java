/*
 * Turns a camera target reference and the current physics body view into a CameraTargetSnapshot
 * holding position, velocity, hit point and angular velocity. The last result is cached, keyed on
 * target sequence, kind, body id and body sequence. A repeat call with an unchanged target and an
 * unchanged body state returns the stored snapshot without recomputing. A block target on the
 * ground keeps its model hit point as its world point and has zero motion. A block target on a
 * usable body moves its hit point into world space and takes the body's rigid motion at that
 * point. A body target tracks the body's centre. Other kinds give an empty snapshot.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.joml.Vector3d;
import org.joml.Vector3dc;

final class CameraPhysicsTargetSampler {
    /**
     * These two values mark "no usable body" and "ground" in the cache key, so switching between
     * those cases, or between either of them and a real body, misses the cache.
     */
    private static final long NO_BODY_SEQUENCE = Long.MIN_VALUE;
    private static final long GROUND_BODY_SEQUENCE = Long.MIN_VALUE + 1;

    /**
     * Holds one cached sample. Each get or set is atomic, but two callers may both miss, both
     * recompute, and the last set wins.
     */
    private final AtomicReference<CachedSample> cache = new AtomicReference<>(CachedSample.EMPTY);

    CameraTargetSnapshot sample(CameraTargetRef ref, PhysicsBodyView body) {
        // A missing or target-less reference returns EMPTY and leaves the cache untouched.
        if (ref == null || !ref.hasTarget()) {
            return CameraTargetSnapshot.EMPTY;
        }
        BodyId bodyId = ref.bodyId();
        long bodySequence = bodySequence(bodyId, body);
        CachedSample cached = cache.get();
        // A hit needs the same target sequence, kind and body id, and a body sequence that has not
        // advanced.
        if (cached.matches(ref, bodyId, bodySequence)) {
            return cached.snapshot();
        }

        CameraTargetSnapshot sampled = switch (ref.kind()) {
            case BLOCK -> sampleBlock(ref, bodyId, body);
            case BODY -> sampleBody(ref, bodyId, body);
            // The switch has no default, so adding a new target kind fails to compile until it is
            // handled here.
            case NONE, ENTITY, PLAYER -> CameraTargetSnapshot.EMPTY;
        };
        // Empty and invalid snapshots are cached too, so an unchanged miss is not recomputed on
        // the next call.
        cache.set(new CachedSample(ref.sequence(), ref.kind(), bodyId, bodySequence, sampled));
        return sampled;
    }

    private static CameraTargetSnapshot sampleBlock(CameraTargetRef ref, BodyId bodyId, PhysicsBodyView body) {
        // For a ground target, the model hit point is used directly as the world point. The
        // snapshot is valid, with zero velocity and zero angular velocity.
        if (bodyId != null && bodyId.isGround()) {
            Vector3dc hitWorld = ref.hitModel();
            return snapshot(ref, true, hitWorld, new Vector3d(), hitWorld, new Vector3d());
        }
        // When the body is missing or reports a different id, the snapshot falls back to the last
        // recorded world hit point. It is marked invalid and has zero motion.
        if (!usableBody(bodyId, body)) {
            Vector3dc lastHitWorld = ref.hitWorld();
            return snapshot(ref, false, lastHitWorld, new Vector3d(), lastHitWorld, new Vector3d());
        }
        // The stored hit point is in the body's model space, so it is mapped to world space before
        // its point velocity is computed.
        Vector3d hitWorld = body.modelToWorldPosition(ref.hitModel(), new Vector3d());
        return snapshot(
                ref,
                true,
                hitWorld,
                pointVelocity(body, hitWorld, new Vector3d()),
                hitWorld,
                new Vector3d(body.omega())
        );
    }

    private static CameraTargetSnapshot sampleBody(CameraTargetRef ref, BodyId bodyId, PhysicsBodyView body) {
        // A body target without a usable view yields EMPTY rather than a stale position.
        if (!usableBody(bodyId, body)) {
            return CameraTargetSnapshot.EMPTY;
        }
        // Position and velocity are the body's centre values, while the hit field carries the
        // model hit point mapped to world.
        return snapshot(
                ref,
                true,
                body.positionWorld(),
                body.velocity(),
                body.modelToWorldPosition(ref.hitModel(), new Vector3d()),
                body.omega()
        );
    }

    /**
     * Rigid-body velocity at a point is v + ω × r, where r runs from the body centre to the point.
     * For example, ω = (0,1,0), r = (1,0,0) and v = 0 give (0,0,-1).
     */
    private static Vector3d pointVelocity(PhysicsBodyView body, Vector3dc worldPoint, Vector3d dest) {
        Vector3d radius = new Vector3d(worldPoint).sub(body.positionWorld());
        // omega is copied first because cross overwrites its receiver.
        return new Vector3d(body.omega()).cross(radius).add(body.velocity(), dest);
    }

    /**
     * A view counts as usable only if it is non-empty and describes the same body id the reference
     * points at. A view of any other body is rejected.
     */
    private static boolean usableBody(BodyId bodyId, PhysicsBodyView body) {
        return bodyId != null
                && !bodyId.isGround()
                && body != null
                && !body.isEmpty()
                && bodyId.equals(body.bodyId());
    }

    /**
     * Ground gets its own sentinel because it has no body view to read a sequence from.
     */
    private static long bodySequence(BodyId bodyId, PhysicsBodyView body) {
        if (bodyId != null && bodyId.isGround()) {
            return GROUND_BODY_SEQUENCE;
        }
        return usableBody(bodyId, body) ? body.sequence() : NO_BODY_SEQUENCE;
    }

    private static CameraTargetSnapshot snapshot(
            CameraTargetRef ref,
            boolean valid,
            Vector3dc position,
            Vector3dc velocity,
            Vector3dc hit,
            Vector3dc omega
    ) {
        // Each null vector becomes zero, so the snapshot never holds nulls.
        Vector3dc safePosition = position == null ? new Vector3d() : position;
        Vector3dc safeVelocity = velocity == null ? new Vector3d() : velocity;
        Vector3dc safeHit = hit == null ? new Vector3d() : hit;
        Vector3dc safeOmega = omega == null ? new Vector3d() : omega;
        return new CameraTargetSnapshot(
                ref.sequence(),
                ref.kind(),
                valid,
                ref.distance(),
                safePosition.x(),
                safePosition.y(),
                safePosition.z(),
                safeVelocity.x(),
                safeVelocity.y(),
                safeVelocity.z(),
                safeHit.x(),
                safeHit.y(),
                safeHit.z(),
                safeOmega.x(),
                safeOmega.y(),
                safeOmega.z()
        );
    }

    /**
     * Cache key plus stored result. Every field except the snapshot takes part in matches.
     */
    private record CachedSample(
            long targetSequence,
            CameraTargetKind targetKind,
            BodyId bodyId,
            long bodySequence,
            CameraTargetSnapshot snapshot
    ) {
        /**
         * Starting value, with the lowest sequences, NONE kind, no body and an empty snapshot.
         */
        private static final CachedSample EMPTY = new CachedSample(
                Long.MIN_VALUE,
                CameraTargetKind.NONE,
                null,
                Long.MIN_VALUE,
                CameraTargetSnapshot.EMPTY
        );

        /**
         * Null kinds and snapshots are normalised so later comparisons and returns never see null.
         */
        private CachedSample {
            targetKind = targetKind == null ? CameraTargetKind.NONE : targetKind;
            snapshot = snapshot == null ? CameraTargetSnapshot.EMPTY : snapshot;
        }

        /**
         * Body ids are compared with Objects.equals because either side may be null.
         */
        private boolean matches(CameraTargetRef ref, BodyId expectedBodyId, long expectedBodySequence) {
            return ref != null
                    && targetSequence == ref.sequence()
                    && targetKind == ref.kind()
                    && Objects.equals(bodyId, expectedBodyId)
                    && bodySequence == expectedBodySequence;
        }
    }
}
