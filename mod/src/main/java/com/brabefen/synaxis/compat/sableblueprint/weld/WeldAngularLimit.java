/*
 * Holds a hinge angle range in radians in two forms: the requested endpoints plus which of the two
 * arcs between them is meant, and a native offset, min and max derived through
 * DynamicMotorWrapLimit. command() turns the native min and max into an angular-X limit. The
 * three-argument constructor derives the native form from the endpoints and arc, while the
 * canonical constructor accepts all six values directly after checking their bounds.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.command.GenericLimitConfiguration;
import com.brabefen.synaxis.foundation.physics.control.motor.DynamicMotorWrapLimit;

import java.util.Objects;

public record WeldAngularLimit(
        double lowerAngle,
        double upperAngle,
        ArcSelection arc,
        double angleOffset,
        double nativeMin,
        double nativeMax
) {
    /**
     * Endpoints must be finite, lie within [-π, π] and be ordered, so an equal pair such as (0, 0)
     * is allowed but (1, -1) is rejected. The native offset, min and max must meet the same
     * bounds.
     */
    public WeldAngularLimit {
        if (!Double.isFinite(lowerAngle)
                || !Double.isFinite(upperAngle)
                || lowerAngle < -Math.PI
                || upperAngle > Math.PI
                || upperAngle < lowerAngle) {
            throw new IllegalArgumentException("Weld angular limit endpoints are invalid.");
        }
        arc = Objects.requireNonNull(arc, "arc");
        if (!Double.isFinite(angleOffset) || !Double.isFinite(nativeMin) || !Double.isFinite(nativeMax)
                || angleOffset < -Math.PI || angleOffset > Math.PI
                || nativeMin < -Math.PI || nativeMax > Math.PI || nativeMax < nativeMin) {
            throw new IllegalArgumentException("Weld native angular limit is invalid.");
        }
    }

    public WeldAngularLimit(double lowerAngle, double upperAngle, ArcSelection arc) {
        // Routes through the private constructor so the native limit is computed once and its
        // three parts unpacked into the canonical constructor.
        this(lowerAngle, upperAngle, arc, nativeLimit(lowerAngle, upperAngle, arc));
    }

    private WeldAngularLimit(double lowerAngle,
                             double upperAngle,
                             ArcSelection arc,
                             DynamicMotorWrapLimit.NativeLimit nativeLimit) {
        this(lowerAngle, upperAngle, arc, nativeLimit.angleOffset(), nativeLimit.min(), nativeLimit.max());
    }

    public GenericLimitConfiguration command() {
        // Only the native min and max reach the constraint; the offset is not part of the command.
        return new GenericLimitConfiguration(ConstraintAxis.ANGULAR_X, nativeMin, nativeMax);
    }

    public boolean acrossWrap() {
        return arc == ArcSelection.ACROSS_WRAP;
    }

    private static DynamicMotorWrapLimit.NativeLimit nativeLimit(double lowerAngle,
                                                                 double upperAngle,
                                                                 ArcSelection arc) {
        Objects.requireNonNull(arc, "arc");
        // The offset is computed from the same endpoints and arc flag and then passed back into
        // nativeLimit. An empty result becomes an IllegalArgumentException, so an unrepresentable
        // range fails at construction.
        double offset = DynamicMotorWrapLimit.centerAngle(lowerAngle, upperAngle, arc == ArcSelection.ACROSS_WRAP);
        return DynamicMotorWrapLimit
                .nativeLimit(lowerAngle, upperAngle, arc == ArcSelection.ACROSS_WRAP, offset)
                .orElseThrow(() -> new IllegalArgumentException("Weld angular limit cannot be represented natively."));
    }

    public enum ArcSelection {
        BETWEEN_ENDPOINTS,
        ACROSS_WRAP
    }
}
