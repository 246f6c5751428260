/*
 * Turns client look data into captured view input for the camera code. nominal reads the camera
 * entity's interpolated view angles. fromRenderedLook converts a rendered world-space forward
 * vector back through the physics body's render transform using ViewPoseResolver. Both replace a
 * null mode with FOLLOW_BODY.
 */
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3dc;

public final class ClientViewSamples {
    private ClientViewSamples() {}

    public static ViewPoseResolver.CapturedViewInput nominal(@Nullable Entity cameraEntity,
                                                             float partialTicks,
                                                             ViewRotationMode mode) {
        // With no camera entity, yaw and pitch are both zero.
        if (cameraEntity == null) {
            return new ViewPoseResolver.CapturedViewInput(modeOrDefault(mode), 0.0, 0.0);
        }
        // Yaw is wrapped into [-180, 180), so 370 becomes 10. Pitch is clamped to plus or minus 90
        // degrees.
        return new ViewPoseResolver.CapturedViewInput(
                modeOrDefault(mode),
                Mth.wrapDegrees(cameraEntity.getViewYRot(partialTicks)),
                Mth.clamp(cameraEntity.getViewXRot(partialTicks), -90.0F, 90.0F)
        );
    }

    public static ViewPoseResolver.CapturedViewInput fromRenderedLook(@Nullable Vector3dc worldForward,
                                                                      ViewRotationMode mode,
                                                                      @Nullable PhysicsRenderView body) {
        return ViewPoseResolver.capture(
                modeOrDefault(mode),
                worldForward,
                ViewPoseResolver.renderTransform(body)
        );
    }

    private static ViewRotationMode modeOrDefault(@Nullable ViewRotationMode mode) {
        return mode == null ? ViewRotationMode.FOLLOW_BODY : mode;
    }

}
