/*
 * Command carrying a set of axes; the set reference is stored as given, without copying.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

import java.util.Set;

public record LockGenericAxesCommand(Set<ConstraintAxis> axes) implements ConstraintCommand {
}
