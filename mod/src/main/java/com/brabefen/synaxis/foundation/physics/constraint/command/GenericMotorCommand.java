/*
 * Per-axis command with target, stiffness and damping; maxForce travels with the hasMaxForce flag
 * rather than a sentinel value.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

public record GenericMotorCommand(
    ConstraintAxis axis,
    double target,
    double stiffness,
    double damping,
    boolean hasMaxForce,
    double maxForce
) implements ConstraintCommand {
}
