/*
 * Same shape as LockGenericAxesCommand: a set of axes stored by reference without copying.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

import java.util.Set;

public record UnlockGenericAxesCommand(Set<ConstraintAxis> axes) implements ConstraintCommand {
}
