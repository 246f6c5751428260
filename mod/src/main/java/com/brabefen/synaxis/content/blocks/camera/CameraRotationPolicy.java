/*
 * Names the two rotation behaviours a camera block can have and converts each one to a
 * ViewRotationMode. The CODEC reads and writes the constants by their lowercase serialized names
 * instead of their Java names.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;

import net.minecraft.util.StringRepresentable;

public enum CameraRotationPolicy implements StringRepresentable {

    FOLLOW_BODY("follow_body"),
    WORLD_STABILIZED("world_stabilized");

    public static final Codec<CameraRotationPolicy> CODEC = StringRepresentable.fromEnum(CameraRotationPolicy::values);

    private final String serializedName;

    CameraRotationPolicy(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public boolean followsBody() {
        return this == FOLLOW_BODY;
    }

    public ViewRotationMode viewMode() {
        // Only FOLLOW_BODY yields FOLLOW_BODY, so WORLD_STABILIZED and any other constant fall
        // through to ABSOLUTE.
        return followsBody() ? ViewRotationMode.FOLLOW_BODY : ViewRotationMode.ABSOLUTE;
    }
}
