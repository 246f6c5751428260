/*
 * Returns true as soon as any of three client managers claims the view: an active engage gizmo, an
 * active camera session, or the control chair manager. They are checked in that order.
 */
package com.brabefen.synaxis.foundation.camera.client;

import com.brabefen.synaxis.foundation.gizmo.client.ClientEngageGizmoManager;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Whether Synaxis should drive camera rotation instead of vanilla.
 */
public final class SynaxisCameraOverrideState {
    private SynaxisCameraOverrideState() {}

    public static boolean ownsCameraRotation(@Nullable Entity cameraEntity) {
        if (ClientEngageGizmoManager.active())
            return true;
        if (ClientCameraManager.active())
            return true;
        return ClientControlChairManager.shouldOwnCameraRotation();
    }
}
