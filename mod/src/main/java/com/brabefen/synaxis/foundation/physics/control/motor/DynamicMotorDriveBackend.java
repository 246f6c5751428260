/*
 * Lists the two drive backends, force and joint, each serialized through StringRepresentable as
 * its lowercase name.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import net.minecraft.util.StringRepresentable;

public enum DynamicMotorDriveBackend implements StringRepresentable {
    FORCE("force"),
    JOINT("joint");

    private final String serializedName;

    DynamicMotorDriveBackend(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
