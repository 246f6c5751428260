package com.brabefen.synaxis.content.blocks.camera;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * When the camera's debug ray is drawn: never, always, or only while the camera is in use.
 */
public enum CameraRayDebugMode implements StringRepresentable {

    NO_RAY("no_ray"),
    RAY_ALWAYS("ray_always"),
    RAY_ON_USE("ray_on_use");

    public static final Codec<CameraRayDebugMode> CODEC = StringRepresentable.fromEnum(CameraRayDebugMode::values);

    private final String serializedName;

    CameraRayDebugMode(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
