package com.brabefen.synaxis.compat.cameras;

import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Default/no-op adapter surface for external camera controllers.
 */
public class ExternalCameraHook {

    /**
     * Allows a compatibility module to temporarily bypass Synaxis-owned camera transforms.
     * The base implementation never takes over.
     */
    public static boolean disableSynaxisCameraTransform() {
        // Returning false keeps Synaxis camera transforms active on every frame.
        return false;
    }

    /**
     * Supplies a complete camera pose if a compatibility module owns this frame.
     * The base implementation supplies none.
     */
    public static Optional<CameraRenderPose> externalCameraProvider(Entity entity, float partialTick, Vec3 currentPosition,
                                            boolean detached, boolean thirdPersonReverse) {
        // An empty result leaves the pose to Synaxis; every argument is ignored here.
        return Optional.empty();
    }

}
