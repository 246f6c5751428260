/*
 * Common shape of a constraint between two bodies. participatesInGraph defaults to true, and among
 * these specs only the no-contact spec returns false.
 */
package com.brabefen.synaxis.foundation.physics.constraint.spec;

import com.brabefen.synaxis.foundation.physics.BodyId;

public sealed interface ConstraintSpec permits FixedConstraintSpec, FreeConstraintSpec, GenericConstraintSpec, NoContactConstraintSpec, RotaryConstraintSpec {

    BodyId bodyA();

    BodyId bodyB();

    default boolean participatesInGraph() {
        return true;
    }
}
