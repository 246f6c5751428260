/*
 * Generates getters that return the client sub-level's private last-received linear and angular
 * velocity vectors.
 */
package com.brabefen.synaxis.mixin.physics.sable.client.accessor;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientSubLevel.class)
public interface ClientSubLevelKinematicsAccessor {
    /**
     * The returned `Vector3d` is the field object itself, so writing to it changes the sub-level's
     * stored value.
     */
    @Accessor("latestNetworkedVelocity")
    Vector3d synaxis$getLatestNetworkedVelocity();

    @Accessor("latestNetworkedAngularVelocity")
    Vector3d synaxis$getLatestNetworkedAngularVelocity();
}
