/*
 * Routes client mouse input to the control chair and camera systems instead of vanilla handling.
 * Button events on the game window are swallowed and sent to ControlChairClientInput while chair
 * input is captured and no screen is open. Each turnPlayer call does one of two things. It either
 * records the raw cursor position and reapplies the chair's locked view, or it resets that
 * baseline and lets ClientCameraManager claim the mouse velocity. Vanilla turning runs only when
 * neither path claims the turn.
 */
package com.brabefen.synaxis.mixin.controlchair;

import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;
import com.brabefen.synaxis.foundation.input.ControlChairClientInput;
import com.brabefen.synaxis.mixin.accessor.MouseHandlerAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MixinMouseHandler {
    @Inject(
            method = "onPress",
            at = @At("HEAD"),
            cancellable = true
    )
    private void synaxis$captureChairMouseButtons(long windowPointer, int button, int action, int modifiers, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        if (windowPointer != minecraft.getWindow().getWindow()) {
            return;
        }
        if (!ClientControlChairManager.isInputCaptured() || minecraft.screen != null) {
            return;
        }

        // Following GLFW, action 0 is a release, while press (1) and repeat (2) both count as
        // pressed.
        boolean pressed = action != 0;
        ControlChairClientInput.onCapturedMouseButton(button, pressed);
        ci.cancel();
    }

    @Inject(
            method = "turnPlayer",
            at = @At("HEAD"),
            cancellable = true
    )
    private void synaxis$captureChairMouseTurn(double partialTickTime, CallbackInfo ci) {
        MouseHandler self = (MouseHandler) (Object) this;
        // Without an active chair, the camera manager still gets the first say on turning.
        if (!ClientControlChairManager.hasActiveChair()) {
            ControlChairClientInput.resetMouseTurnBaseline();
            if (ClientCameraManager.captureMouseTurn(self.getXVelocity(), self.getYVelocity(), partialTickTime)) {
                ci.cancel();
            }
            return;
        }

        if (ClientControlChairManager.shouldCancelMouseTurn()) {
            // If the accessor is not applied, the cursor is not recorded, but the view is still
            // locked and vanilla turning is cancelled.
            if (self instanceof MouseHandlerAccessor accessor) {
                ControlChairClientInput.captureLockedMouseTurn(accessor.synaxis$getXpos(), accessor.synaxis$getYpos());
            }
            ClientControlChairManager.applyLockedView();
            ci.cancel();
            return;
        }

        ControlChairClientInput.resetMouseTurnBaseline();
        if (ClientCameraManager.captureMouseTurn(self.getXVelocity(), self.getYVelocity(), partialTickTime)) {
            ci.cancel();
        }
    }
}
