/*
 * Sealed so only the eight permitted records can be commands, letting pattern switches over a
 * ConstraintCommand cover every case exhaustively.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

public sealed interface ConstraintCommand
    permits ContactConfiguration,
        GenericLimitConfiguration,
        RemoveGenericLimitConfiguration,
        LockGenericAxesCommand,
        UnlockGenericAxesCommand,
        GenericMotorCommand,
        RotaryMotorCommand,
        ClearDesiredConstraintCommand {
}
