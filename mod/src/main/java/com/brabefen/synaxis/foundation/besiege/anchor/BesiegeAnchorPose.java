/*
 * Stores an anchor's position and three axis directions in model space. Every input vector is
 * copied, so later changes to the caller's vectors do not reach the record. Each axis is
 * normalized, and a near-zero axis is replaced by the matching unit axis.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record BesiegeAnchorPose(
        Vector3d positionModel,
        Vector3d xModel,
        Vector3d yModel,
        Vector3d zModel
) {
    public BesiegeAnchorPose {
        positionModel = copy(positionModel, "positionModel");
        xModel = normalized(xModel, "xModel", new Vector3d(1.0, 0.0, 0.0));
        yModel = normalized(yModel, "yModel", new Vector3d(0.0, 1.0, 0.0));
        zModel = normalized(zModel, "zModel", new Vector3d(0.0, 0.0, 1.0));
    }

    public static BesiegeAnchorPose of(Vector3dc positionModel, Vector3dc xModel, Vector3dc yModel, Vector3dc zModel) {
        return new BesiegeAnchorPose(new Vector3d(positionModel), new Vector3d(xModel), new Vector3d(yModel), new Vector3d(zModel));
    }

    private static Vector3d copy(Vector3dc value, String role) {
        return new Vector3d(Objects.requireNonNull(value, role));
    }

    private static Vector3d normalized(Vector3dc value, String role, Vector3dc fallback) {
        Vector3d vector = copy(value, role);
        // A squared length below 1e-12 (a length below 1e-6) cannot be normalized reliably, so the
        // fallback axis is used; the axes are not checked against each other for orthogonality.
        if (vector.lengthSquared() < 1.0e-12) {
            return new Vector3d(fallback);
        }
        return vector.normalize();
    }
}
