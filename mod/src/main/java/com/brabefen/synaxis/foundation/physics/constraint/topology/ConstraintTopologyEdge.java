/*
 * An immutable edge that joins two bodies through one constraint, tagged with its kind, its origin
 * and an optional declared key. The helpers say whether the edge touches a body and which body is
 * across from it.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;

import java.util.Objects;
import java.util.Optional;

public record ConstraintTopologyEdge(
        ConstraintTopologyId id,
        BodyId bodyA,
        BodyId bodyB,
        ConstraintKind kind,
        ConstraintTopologySource source,
        ConstraintKey declaredKey
) {
    /**
     * Every component except declaredKey must be non-null; declaredKey may be null, which
     * declaredKeyOptional turns into an empty Optional.
     */
    public ConstraintTopologyEdge {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(bodyA, "bodyA");
        Objects.requireNonNull(bodyB, "bodyB");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(source, "source");
    }

    public boolean touches(BodyId body) {
        return bodyA.equals(body) || bodyB.equals(body);
    }

    /**
     * bodyA is checked first, so an edge joining a body to itself returns that same body.
     */
    public Optional<BodyId> other(BodyId body) {
        if (bodyA.equals(body)) return Optional.of(bodyB);
        if (bodyB.equals(body)) return Optional.of(bodyA);
        return Optional.empty();
    }

    public Optional<ConstraintKey> declaredKeyOptional() {
        return Optional.ofNullable(declaredKey);
    }
}
