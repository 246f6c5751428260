/*
 * Defines spatial queries against physics bodies in a level: which bodies overlap a box, ray clips
 * against bodies, point velocities, and conversions between world, local and model coordinates.
 * Each conversion and velocity call writes into a caller-supplied dest vector and returns it, so
 * callers can reuse one vector across calls. Overloads that take a BodyId return an Optional,
 * while those without one return a Vector3d directly. EMPTY is a no-op implementation that behaves
 * as if only ground bodies exist. The default methods build on bodiesIntersecting, and orderedCopy
 * turns any iterable of ids into an ordered set.
 */
package com.brabefen.synaxis.foundation.physics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface PhysicsSpatialQueries {
    /**
     * Fallback with no bodies: it rejects null arguments, reports no intersections or hits and
     * zero velocity, and gives ground body ids identity transforms, so world, local and model
     * positions are copied unchanged.
     */
    PhysicsSpatialQueries EMPTY = new PhysicsSpatialQueries() {
        @Override
        public Set<BodyId> bodiesIntersecting(ServerLevel level, AABB bounds) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bounds, "bounds");
            return Set.of();
        }

        // excludedBody is not null-checked here, so a null exclusion is accepted; the result is
        // always empty.
        @Override
        public Optional<PhysicsBodyHit> clipBody(ServerLevel level, Vector3dc from, Vector3dc to, BodyId excludedBody) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(from, "from");
            Objects.requireNonNull(to, "to");
            return Optional.empty();
        }

        @Override
        public Vector3d velocityAt(Level level, Vector3dc worldPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(worldPos, "worldPos");
            // zero() mutates dest and returns it, so the caller's vector is cleared and handed
            // back in one step.
            return Objects.requireNonNull(dest, "dest").zero();
        }

        @Override
        public Optional<Vector3d> velocityAt(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(worldPos, "worldPos");
            Objects.requireNonNull(dest, "dest");
            // Ground has zero velocity in this fallback; any other id comes back as an empty
            // Optional, and dest is left untouched in that case.
            if (bodyId.isGround()) {
                return Optional.of(dest.zero());
            }
            return Optional.empty();
        }

        @Override
        public Optional<Vector3d> worldToLocal(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(worldPos, "worldPos");
            Objects.requireNonNull(dest, "dest");
            // Identity transform for ground: dest receives a copy of worldPos, e.g. (3, 64, -2)
            // stays (3, 64, -2).
            if (bodyId.isGround()) {
                return Optional.of(dest.set(worldPos));
            }
            return Optional.empty();
        }

        @Override
        public Vector3d worldToLocal(Level level, Vector3dc worldPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(worldPos, "worldPos");
            // Without a body id, this fallback maps every position to itself.
            return Objects.requireNonNull(dest, "dest").set(worldPos);
        }

        @Override
        public Optional<Vector3d> worldToModel(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(worldPos, "worldPos");
            Objects.requireNonNull(dest, "dest");
            if (bodyId.isGround()) {
                return Optional.of(dest.set(worldPos));
            }
            return Optional.empty();
        }

        @Override
        public Vector3d worldToModel(Level level, Vector3dc worldPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(worldPos, "worldPos");
            return Objects.requireNonNull(dest, "dest").set(worldPos);
        }

        @Override
        public Optional<Vector3d> localToWorld(Level level, BodyId bodyId, Vector3dc localPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(localPos, "localPos");
            Objects.requireNonNull(dest, "dest");
            if (bodyId.isGround()) {
                return Optional.of(dest.set(localPos));
            }
            return Optional.empty();
        }

        @Override
        public Optional<Vector3d> modelToWorld(Level level, BodyId bodyId, Vector3dc modelPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(modelPos, "modelPos");
            Objects.requireNonNull(dest, "dest");
            if (bodyId.isGround()) {
                return Optional.of(dest.set(modelPos));
            }
            return Optional.empty();
        }

        @Override
        public Vector3d modelToWorld(Level level, Vector3dc modelPos, Vector3d dest) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(modelPos, "modelPos");
            return Objects.requireNonNull(dest, "dest").set(modelPos);
        }
    };

    Set<BodyId> bodiesIntersecting(ServerLevel level, AABB bounds);

    Optional<PhysicsBodyHit> clipBody(ServerLevel level, Vector3dc from, Vector3dc to, BodyId excludedBody);

    /**
     * Returns the first body in the iteration order of the set that bodiesIntersecting gives; for
     * a set built by orderedCopy that is the first body inserted, otherwise the pick depends on
     * that set's ordering.
     */
    default Optional<BodyId> firstBodyIntersecting(ServerLevel level, AABB bounds) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bounds, "bounds");
        Set<BodyId> bodies = bodiesIntersecting(level, bounds);
        if (bodies.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(bodies.iterator().next());
    }

    /**
     * Only emptiness matters here, but the full set is still built by bodiesIntersecting.
     */
    default boolean intersectsAnyBody(ServerLevel level, AABB bounds) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bounds, "bounds");
        return !bodiesIntersecting(level, bounds).isEmpty();
    }

    Vector3d velocityAt(Level level, Vector3dc worldPos, Vector3d dest);

    Optional<Vector3d> velocityAt(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest);

    Optional<Vector3d> worldToLocal(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest);

    Vector3d worldToLocal(Level level, Vector3dc worldPos, Vector3d dest);

    Optional<Vector3d> worldToModel(Level level, BodyId bodyId, Vector3dc worldPos, Vector3d dest);

    Vector3d worldToModel(Level level, Vector3dc worldPos, Vector3d dest);

    Optional<Vector3d> localToWorld(Level level, BodyId bodyId, Vector3dc localPos, Vector3d dest);

    Optional<Vector3d> modelToWorld(Level level, BodyId bodyId, Vector3dc modelPos, Vector3d dest);

    Vector3d modelToWorld(Level level, Vector3dc modelPos, Vector3d dest);

    /**
     * Copies bodies into an unmodifiable set, skipping null entries and dropping repeats, e.g. [a,
     * null, b, a] gives {a, b}; a null Iterable itself throws NullPointerException when the for
     * loop starts.
     */
    static Set<BodyId> orderedCopy(Iterable<BodyId> bodies) {
        LinkedHashSet<BodyId> copy = new LinkedHashSet<>();
        for (BodyId body : bodies) {
            if (body != null) {
                copy.add(body);
            }
        }
        // Unmodifiable view keeps the insertion order of the first occurrence of each body.
        return Collections.unmodifiableSet(copy);
    }
}
