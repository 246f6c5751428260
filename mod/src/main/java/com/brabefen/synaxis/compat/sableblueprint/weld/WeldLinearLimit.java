/*
 * A validated travel range along the weld's linear X axis. The constructor rejects NaN, infinite
 * or reversed endpoints but allows equal ones, and command turns the range into a
 * GenericLimitConfiguration on ConstraintAxis.LINEAR_X.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.command.GenericLimitConfiguration;

public record WeldLinearLimit(double minDistance, double maxDistance) {

    public WeldLinearLimit {
        if (
                !Double.isFinite(minDistance)
                        || !Double.isFinite(maxDistance)
                        || maxDistance < minDistance
        ) {
            throw new IllegalArgumentException("Weld linear limit endpoints are invalid.");
        }
    }

    public GenericLimitConfiguration command() {
        return new GenericLimitConfiguration(ConstraintAxis.LINEAR_X, minDistance, maxDistance);
    }
}
