/*
 * Holds one camera ray as a start point, a forward direction and an end point. The compact
 * constructor rejects null components and stores its own Vector3d copies of each.
 */
package com.brabefen.synaxis.content.blocks.camera;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record CameraRayPose(
        Vector3dc start,
        Vector3dc forward,
        Vector3dc end
) {

    public CameraRayPose {
        start = new Vector3d(Objects.requireNonNull(start, "start"));
        forward = new Vector3d(Objects.requireNonNull(forward, "forward"));
        end = new Vector3d(Objects.requireNonNull(end, "end"));
    }
}
