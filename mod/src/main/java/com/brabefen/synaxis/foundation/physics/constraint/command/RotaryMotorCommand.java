/*
 * Like GenericMotorCommand but with no axis field and targetAngle in place of target.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

public record RotaryMotorCommand(
    double targetAngle,
    double stiffness,
    double damping,
    boolean hasMaxForce,
    double maxForce
) implements ConstraintCommand {
}
