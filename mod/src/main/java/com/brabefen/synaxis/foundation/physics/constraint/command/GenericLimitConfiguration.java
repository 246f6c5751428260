/*
 * Command pairing one ConstraintAxis with min and max doubles; the record does no validation of
 * either.
 */
package com.brabefen.synaxis.foundation.physics.constraint.command;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

public record GenericLimitConfiguration(ConstraintAxis axis, double min, double max)
    implements ConstraintCommand {
}
