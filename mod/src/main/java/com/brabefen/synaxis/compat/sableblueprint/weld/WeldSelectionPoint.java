/*
 * One picked weld point on a physics body: the body, the block, the face, the snap index, and the
 * point and face normal in both world and model space.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record WeldSelectionPoint(
        BodyId bodyId,
        BlockPos blockPos,
        Direction face,
        int snapIndex,
        Vector3dc pointWorld,
        Vector3dc pointModel,
        Vector3dc normalWorld,
        Vector3dc normalModel
) {
    /**
     * The vectors are copied into new Vector3d instances, so later changes to the caller's vectors
     * do not affect the record. Both normals are stored normalised, and blockPos is stored as an
     * immutable copy.
     */
    public WeldSelectionPoint {
        bodyId = Objects.requireNonNull(bodyId, "bodyId");
        blockPos = Objects.requireNonNull(blockPos, "blockPos").immutable();
        face = Objects.requireNonNull(face, "face");
        pointWorld = new Vector3d(Objects.requireNonNull(pointWorld, "pointWorld"));
        pointModel = new Vector3d(Objects.requireNonNull(pointModel, "pointModel"));
        normalWorld = new Vector3d(Objects.requireNonNull(normalWorld, "normalWorld")).normalize();
        normalModel = new Vector3d(Objects.requireNonNull(normalModel, "normalModel")).normalize();
    }

    /**
     * Joins the first eight characters of the body id's string form, the block position, the face
     * name, and either "center" for a negative snapIndex or "#" followed by the index.
     */
    public String shortText() {
        return bodyId.id().toString().substring(0, 8)
                + " "
                + blockPos.toShortString()
                + " "
                + face.getName()
                + (snapIndex < 0 ? " center" : " #" + snapIndex);
    }
}
