/*
 * Describes one constraint as an undirected edge between two bodies, tagged with its kind and an
 * active flag. touches and other let graph code walk from a body to its neighbours.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.Optional;

public record ConstraintEdge(
        ConstraintKey key,
        BodyId bodyA,
        BodyId bodyB,
        ConstraintKind kind,
        boolean active
) {
    public ConstraintEdge {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(bodyA, "bodyA");
        Objects.requireNonNull(bodyB, "bodyB");
        Objects.requireNonNull(kind, "kind");
    }

    /**
     * Derives both bodies and the kind from the spec and always marks the edge active. A spec type
     * that ConstraintKind cannot classify throws.
     */
    public static ConstraintEdge active(ConstraintKey key, ConstraintSpec spec) {
        return new ConstraintEdge(key, spec.bodyA(), spec.bodyB(), ConstraintKind.fromSpec(spec), true);
    }

    public boolean touches(BodyId body) {
        return bodyA.equals(body) || bodyB.equals(body);
    }

    /**
     * Returns the opposite end, or empty if the body is not on this edge. For a self-loop where
     * bodyA equals bodyB, the first branch returns that same body.
     */
    public Optional<BodyId> other(BodyId body) {
        if (bodyA.equals(body)) {
            return Optional.of(bodyB);
        }
        if (bodyB.equals(body)) {
            return Optional.of(bodyA);
        }
        return Optional.empty();
    }
}
