/*
 * Holds whether anchor forces are on and where the anchor sits in body-local coordinates.
 */
package com.brabefen.synaxis.foundation.physics.control.anchor;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record AnchorConfig(boolean active, Vector3dc anchorCenterLocal) {

    private static final Vector3dc ZERO = new Vector3d();
    private static final AnchorConfig DISABLED = new AnchorConfig(false, ZERO);

    /**
     * Stores its own copy of the vector, so the caller can change theirs without moving the
     * anchor; a null vector becomes the origin.
     */
    public AnchorConfig {
        anchorCenterLocal = anchorCenterLocal == null ? new Vector3d() : new Vector3d(anchorCenterLocal);
    }

    public static AnchorConfig disabled() {
        return DISABLED;
    }
}
