/*
 * Names the two camera rotation modes a control chair can use. The codec serializes them by their
 * lowercase names, and displayName gives a fixed English label.
 */
package com.brabefen.synaxis.content.blocks.controlchair;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum ControlChairRotationMode implements StringRepresentable {
    FOLLOW_SHIP("follow_ship"),
    ABSOLUTE("absolute");

    public static final Codec<ControlChairRotationMode> CODEC = StringRepresentable.fromEnum(ControlChairRotationMode::values);

    private final String serializedName;

    ControlChairRotationMode(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    /**
     * These plain labels are separate from the translated text the UI uses for each option.
     */
    public String displayName() {
        return switch (this) {
            case FOLLOW_SHIP -> "Follow Ship";
            case ABSOLUTE -> "Absolute";
        };
    }
}
