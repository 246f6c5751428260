/*
 * Routes client mouse input to the control chair. In onPress, clicks in the game window while the
 * chair captures input and no screen is open are passed to ControlChairClientInput and cancelled.
 * In turnPlayer, with no active chair the turn baseline is reset and vanilla turning runs. With an
 * active chair, the cursor position is recorded whenever the turn is cancelled or input is
 * captured. A cancelled turn then applies the locked view and skips vanilla turning, and any other
 * case resets the baseline.
 */
package com.brabefen.synaxis.mixin.controlchair;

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

    @Inject(method = "onPress", at = @At("HEAD"), cancellable = true)
    private void synaxis$captureChairMouseButtons(long windowPointer, int button, int action, int modifiers, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Events from any other window pointer are left to vanilla handling.
        if (windowPointer != minecraft.getWindow().getWindow()) {
            return;
        }

        // While any screen is open, clicks still reach the GUI even if the chair captures input.
        if (ClientControlChairManager.isInputCaptured() && minecraft.screen == null) {
            ControlChairClientInput.onCapturedMouseButton(button, action, modifiers);
            ci.cancel();
        }
    }

    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void synaxis$captureChairMouseTurn(double partialTickTime, CallbackInfo ci) {
        if (!ClientControlChairManager.hasActiveChair()) {
            ControlChairClientInput.resetMouseTurnBaseline();
            return;
        }

        boolean shouldCancelMouseTurn = ClientControlChairManager.shouldCancelMouseTurn();
        if (shouldCancelMouseTurn || ClientControlChairManager.isInputCaptured()) {
            MouseHandler self = (MouseHandler) (Object) this;
            // The cursor position is read through the accessor interface, so it is recorded only
            // when that interface is present on this handler.
            if (self instanceof MouseHandlerAccessor accessor) {
                ControlChairClientInput.captureLockedMouseTurn(accessor.synaxis$getXpos(), accessor.synaxis$getYpos());
            }
        }

        if (shouldCancelMouseTurn) {
            ClientControlChairManager.applyLockedView();
            ci.cancel();
            return;
        }

        // This line is reached when a chair is active but the turn is not cancelled, including the
        // case where input is captured and the position was just recorded.
        ControlChairClientInput.resetMouseTurnBaseline();
    }
}
