/*
 * Records the button states from each tweaked controller button packet on the server, before the
 * packet's own handling runs. The packed states are decoded through the controller's own output
 * class and copied into a fixed array of fifteen flags for the Synaxis recorder.
 */
package com.brabefen.synaxis.mixin.compat.tweak;

import com.getitemfromblock.create_tweaked_controllers.controller.ControllerRedstoneOutput;
import com.brabefen.synaxis.foundation.input.tweak.TweakControllerServerRecorder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "com.getitemfromblock.create_tweaked_controllers.packet.TweakedLinkedControllerButtonPacket",
        remap = false
)
public abstract class MixinTweakedLinkedControllerButtonPacket {
    /**
     * One decoder is shared by every call, so its buttons array holds the last decode and is
     * overwritten by each packet.
     */
    @Unique
    private static final ControllerRedstoneOutput synaxis$BUTTON_DECODER = new ControllerRedstoneOutput();

    @Shadow(remap = false)
    @Final
    private short buttonStates;

    @Inject(method = "handleItem", at = @At("HEAD"), require = 0, remap = false)
    private void synaxis$recordButtons(ServerPlayer player, ItemStack heldItem, CallbackInfo ci) {
        synaxis$BUTTON_DECODER.DecodeButtons(buttonStates);
        boolean[] buttons = new boolean[15];
        // Copies up to fifteen entries. Slots past the decoder's length stay false, and
        // Boolean.TRUE.equals turns null entries into false.
        for (int i = 0; i < buttons.length && i < synaxis$BUTTON_DECODER.buttons.length; i++) {
            buttons[i] = Boolean.TRUE.equals(synaxis$BUTTON_DECODER.buttons[i]);
        }
        TweakControllerServerRecorder.receiveButtons(player, heldItem, buttons);
    }
}
