/*
 * An immutable reference to what a camera is aimed at. It holds the target kind, an optional body
 * id or entity UUID, the hit point in both world and model space, and the distance, all tagged
 * with a sequence number.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record CameraTargetRef(
        long sequence,
        CameraTargetKind kind,
        BodyId bodyId,
        UUID entityId,
        Vector3dc hitWorld,
        Vector3dc hitModel,
        double distance
) {
    /**
     * This placeholder has kind NONE, no ids, zero vectors and zero distance, so hasTarget()
     * returns false for it.
     */
    public static final CameraTargetRef EMPTY = new CameraTargetRef(
            0,
            CameraTargetKind.NONE,
            null,
            null,
            new Vector3d(),
            new Vector3d(),
            0.0
    );

    public CameraTargetRef {
        kind = kind == null ? CameraTargetKind.NONE : kind;
        // Each hit vector is copied into a new Vector3d, so a null becomes the origin and later
        // changes to the caller's vector don't show up in this record.
        hitWorld = new Vector3d(Objects.requireNonNullElseGet(hitWorld, Vector3d::new));
        hitModel = new Vector3d(Objects.requireNonNullElseGet(hitModel, Vector3d::new));
        // A NaN or infinite distance is stored as 0.0.
        if (!Double.isFinite(distance)) distance = 0.0;
    }

    public boolean hasTarget() {
        return kind != CameraTargetKind.NONE;
    }
}
