/*
 * Immutable description of a joint frame relative to an anchor address: a local position, two axis
 * directions and a roll.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorAddress;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record LuaJointFrameIntent(
    BesiegeAnchorAddress address,
    Vector3dc localPosition,
    Vector3dc localXAxis,
    Vector3dc localYAxis,
    double rollDegrees
) {
    /**
     * The address is required; each vector is copied into a new Vector3d so later changes to the
     * caller's vectors don't reach the record, and a null vector gets the same default frame()
     * uses. A NaN or infinite roll is rejected with IllegalArgumentException.
     */
    public LuaJointFrameIntent {
        Objects.requireNonNull(address, "address");
        localPosition = localPosition == null ? new Vector3d() : new Vector3d(localPosition);
        localXAxis = localXAxis == null ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(localXAxis);
        localYAxis = localYAxis == null ? new Vector3d(0.0D, 1.0D, 0.0D) : new Vector3d(localYAxis);
        if (!Double.isFinite(rollDegrees)) {
            throw new IllegalArgumentException("Frame roll must be finite");
        }
    }
}
