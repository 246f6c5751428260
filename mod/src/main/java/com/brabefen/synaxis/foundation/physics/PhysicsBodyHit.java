package com.brabefen.synaxis.foundation.physics;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A hit on a physics body, with its world location and distance.
 */
public record PhysicsBodyHit(
        BodyId bodyId,
        Vector3dc locationWorld,
        double distance
) {
    public PhysicsBodyHit {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        // Copied into a new vector so later changes to the caller's vector do not alter the hit.
        locationWorld = new Vector3d(Objects.requireNonNull(locationWorld, "locationWorld"));
    }
}
