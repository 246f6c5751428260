/*
 * Overrides the vanilla camera at the end of each setup call and feeds the resulting view
 * direction back to Synaxis. The first injection takes a pose from the gizmo manager or, failing
 * that, the camera manager, and writes it into the camera's shadowed fields. The second reads the
 * look vector that this rotation produced and passes it to the camera and control chair managers.
 * Both injections run at the tail of setup, and the second acts only when the override state says
 * Synaxis owns the rotation.
 */
package com.brabefen.synaxis.mixin.camera;

import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.camera.client.SynaxisCameraOverrideState;
import com.brabefen.synaxis.foundation.gizmo.client.ClientEngageGizmoManager;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import org.joml.Vector3d;
import org.joml.Vector3f;

@Mixin(Camera.class)
public abstract class MixinCamera {
    @Shadow private boolean initialized;
    @Shadow private BlockGetter level;
    @Shadow private Entity entity;
    @Shadow private boolean detached;
    @Shadow private Vec3 position;
    @Shadow @Final private BlockPos.MutableBlockPos blockPosition;

    @Shadow protected abstract void setRotation(float yaw, float pitch, float roll);

    /**
     * Runs after vanilla setup, so an active gizmo or camera pose overrides the position and
     * rotation vanilla computed. With no pose, the vanilla result stands.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void synaxis$applyCameraBlockPose(BlockGetter level,
                                              Entity entity,
                                              boolean detached,
                                              boolean thirdPersonReverse,
                                              float partialTick,
                                              CallbackInfo ci) {
        // Optional.or is lazy, so the camera manager is asked only when there is no gizmo pose; a
        // gizmo pose always wins over a camera pose.
        Optional<CameraRenderPose> pose = ClientEngageGizmoManager.renderPose(partialTick)
                .or(() -> ClientCameraManager.renderPose(partialTick));
        if(pose.isEmpty()) return;

        CameraRenderPose renderPose = pose.get();
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        // Forced to true whatever the caller passed, so the camera is treated as detached from the
        // entity for the rest of the frame.
        this.detached = true;
        this.position = renderPose.position();
        // blockPosition is a separate mutable field that is not derived from position, so it must
        // be set to the same coordinates; otherwise block lookups at the camera would use the
        // vanilla spot.
        this.blockPosition.set(renderPose.position().x, renderPose.position().y, renderPose.position().z);
        setRotation(renderPose.yaw(), renderPose.pitch(), renderPose.roll());
    }

    /**
     * Runs after the pose above: while Synaxis owns the camera rotation, the look of the frame
     * just set up becomes the view input of the active camera block or control chair.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void synaxis$captureRenderedLook(BlockGetter level,
                                             Entity entity,
                                             boolean detached,
                                             boolean thirdPersonReverse,
                                             float partialTick,
                                             CallbackInfo ci) {
        if (!SynaxisCameraOverrideState.ownsCameraRotation(entity)) return;

        // The look vector reflects the rotation just applied by setRotation. It is widened to
        // doubles once, so both managers receive the same Vector3d instance.
        Vector3f look = ((Camera) (Object) this).getLookVector();
        Vector3d forward = new Vector3d(look.x(), look.y(), look.z());
        ClientCameraManager.captureRenderedLook(partialTick, forward);
        ClientControlChairManager.captureRenderedLook(entity, partialTick, forward);
    }
}
