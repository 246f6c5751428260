/*
 * Immutable edge linking two bodies through a keyed constraint of some kind, with an active flag.
 * A factory builds it from a spec, and lookups tell whether a body is on the edge and which body
 * lies at the other end.
 */
package com.brabefen.synaxis.foundation.physics.constraint.graph;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

import java.util.Objects;
import java.util.Optional;

public record ConstraintEdge(
    ConstraintKey key,
    BodyId bodyA,
    BodyId bodyB,
    ConstraintKind kind,
    boolean active
) {
    /**
     * Every field but active must be non-null, so touches and other can call equals on bodyA and
     * bodyB without null checks.
     */
    public ConstraintEdge {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(bodyA, "bodyA");
        Objects.requireNonNull(bodyB, "bodyB");
        Objects.requireNonNull(kind, "kind");
    }

    /**
     * Takes both bodies from the spec, derives the kind via ConstraintKind.fromSpec, and always
     * marks the edge active.
     */
    public static ConstraintEdge active(ConstraintKey key, ConstraintSpec spec) {
        return new ConstraintEdge(key, spec.bodyA(), spec.bodyB(), ConstraintKind.fromSpec(spec), true);
    }

    public boolean touches(BodyId body) {
        return bodyA.equals(body) || bodyB.equals(body);
    }

    /**
     * If bodyA equals bodyB and matches, the first branch returns bodyB, the same body; a body on
     * neither end gives empty.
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
