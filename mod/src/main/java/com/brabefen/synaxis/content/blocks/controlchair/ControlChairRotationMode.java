/*
 * Defines the two rotation modes of a control chair, each with a serialized name for the codec, a
 * display label and a mapping to a camera view rotation mode.
 */
package com.brabefen.synaxis.content.blocks.controlchair;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;

import net.minecraft.util.StringRepresentable;

public enum ControlChairRotationMode implements StringRepresentable {
    FOLLOW_SHIP("follow_ship"),
    ABSOLUTE("absolute");

    /**
     * Encodes and decodes by serializedName, so changing those strings changes the stored form.
     */
    public static final Codec<ControlChairRotationMode> CODEC = StringRepresentable.fromEnum(ControlChairRotationMode::values);

    private final String serializedName;
    ControlChairRotationMode(String serializedName){
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public String displayName() {
        return switch (this) {
            case FOLLOW_SHIP -> "Follow Ship";
            case ABSOLUTE -> "Absolute";
        };
    }

    public ViewRotationMode viewMode() {
        // Every value other than FOLLOW_SHIP maps to ABSOLUTE.
        return this == FOLLOW_SHIP ? ViewRotationMode.FOLLOW_BODY : ViewRotationMode.ABSOLUTE;
    }
}
