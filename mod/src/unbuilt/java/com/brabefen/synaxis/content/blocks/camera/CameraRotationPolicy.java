/*
 * Defines two camera rotation modes, each serialized under a lowercase name. CODEC reads and
 * writes them by that name through StringRepresentable.fromEnum, and followsBody() is true only
 * for FOLLOW_BODY.
 */
package com.brabefen.synaxis.content.blocks.camera;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum CameraRotationPolicy implements StringRepresentable {
    FOLLOW_BODY("follow_body"),
    WORLD_STABILIZED("world_stabilized");

    public static final Codec<CameraRotationPolicy> CODEC = StringRepresentable.fromEnum(
            CameraRotationPolicy::values
    );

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
}
