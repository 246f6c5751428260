/*
 * Closed set of constraint descriptions, each naming the two bodies it joins.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;

public sealed interface ConstraintSpec permits FixedConstraintSpec, FreeConstraintSpec, GenericConstraintSpec, RotaryConstraintSpec {
    BodyId bodyA();

    BodyId bodyB();
}
