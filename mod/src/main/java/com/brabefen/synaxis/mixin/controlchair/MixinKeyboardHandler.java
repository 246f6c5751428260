package com.brabefen.synaxis.mixin.controlchair;

import com.brabefen.synaxis.foundation.input.ClientControlChairManager;
import com.brabefen.synaxis.foundation.input.ControlChairClientInput;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
public class MixinKeyboardHandler {

    /**
     * While chair input is captured and no screen is open, keys go to the chair instead of vanilla.
     * The chair's own reserved keys still reach vanilla, so capture can be toggled off.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void synaxis$captureChairKeys(long windowPointer, int key, int scanCode, int action, int modifiers, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        if (windowPointer != minecraft.getWindow().getWindow()) {
            return;
        }
        if (ClientControlChairManager.isInputCaptured() && minecraft.screen == null
                && !ClientControlChairManager.isReservedKey(key, scanCode)) {
            ControlChairClientInput.onCapturedKeyInput(key, scanCode, action, modifiers);
            ci.cancel();
        }
    }
}
