/*
 * Holds one frame resolved from a joint intent: its anchor record, position, orientation and three
 * axes.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;

import java.util.Objects;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record LuaJointFramePose(
        LuaJointFrameIntent intent,
        BesiegeAnchorRecord anchor,
        Vector3dc localPosition,
        Quaterniondc localOrientation,
        Vector3dc xAxis,
        Vector3dc yAxis,
        Vector3dc zAxis
) {

    /**
     * Intent and anchor are required; each vector and quaternion is copied, so the caller's
     * mutable JOML objects can't change the record later, and null parts fall back to the origin,
     * the identity rotation and unit X, Y and Z axes.
     */
    public LuaJointFramePose {
        Objects.requireNonNull(intent, "intent");
        Objects.requireNonNull(anchor, "anchor");
        localPosition = localPosition == null ? new Vector3d() : new Vector3d(localPosition);
        localOrientation = localOrientation == null ? new Quaterniond() : new Quaterniond(localOrientation);
        xAxis = xAxis == null ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(xAxis);
        yAxis = yAxis == null ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(yAxis);
        zAxis = zAxis == null ? new Vector3d(0.0, 0.0, 1.0) : new Vector3d(zAxis);
    }
}
