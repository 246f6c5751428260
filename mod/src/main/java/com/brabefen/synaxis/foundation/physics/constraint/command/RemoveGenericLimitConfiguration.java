/*
 * Command carrying only a ConstraintAxis, with no bounds, unlike GenericLimitConfiguration.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

public record RemoveGenericLimitConfiguration(ConstraintAxis axis)
    implements ConstraintCommand {
}
