/*
 * Records an anchor at a world block position on a physics body, with its validated local id, its
 * pose and the tick it was last seen.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;

public record BesiegeAnchorRecord(
        WorldBlockPos owner,
        BodyId body,
        String localId,
        BesiegeAnchorPose pose,
        long lastSeenTick
) {
    public BesiegeAnchorRecord {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(body, "body");
        localId = BesiegeAnchorNames.require(localId, "local id");
        Objects.requireNonNull(pose, "pose");
    }

    /**
     * Returns a copy with a new local id; the constructor validates it, so an invalid id throws
     * IllegalArgumentException.
     */
    public BesiegeAnchorRecord withLocalId(String nextLocalId) {
        return new BesiegeAnchorRecord(owner, body, nextLocalId, pose, lastSeenTick);
    }
}
