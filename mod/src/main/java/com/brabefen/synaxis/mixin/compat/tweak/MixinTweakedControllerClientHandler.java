/*
 * Hooks the tweaked controller client tick and, before each call that encodes an axis, sends the
 * six current axes at full float precision through a Synaxis packet. The injection is optional,
 * and if no control profile is loaded, the packet carries six zeros.
 */
package com.brabefen.synaxis.mixin.compat.tweak;

import com.getitemfromblock.create_tweaked_controllers.controller.TweakedControlsUtil;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "com.getitemfromblock.create_tweaked_controllers.controller.TweakedLinkedControllerClientHandler",
        remap = false
)
public abstract class MixinTweakedControllerClientHandler {
    @Inject(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/getitemfromblock/create_tweaked_controllers/controller/ControllerRedstoneOutput;EncodeAxis()I",
                    remap = false
            ),
            require = 0,
            remap = false
    )
    private static void synaxis$sendFullPrecisionAxis(CallbackInfo ci) {
        SynaxisPackets.sendTweakControllerFullAxis(synaxis$collectFullAxis());
    }

    @Unique
    private static float[] synaxis$collectFullAxis() {
        float[] values = new float[6];
        if (TweakedControlsUtil.profile == null) {
            return values;
        }

        for (int i = 0; i < values.length; i++) {
            float value = TweakedControlsUtil.profile.GetAxis(i);
            // Axes 4 and 5 are mapped from -1..1 to 0..1 before clamping: -0.5 becomes 0.25, and
            // 1.5 becomes 1.25, which then clamps to 1. Axes 0 to 3 are only clamped to -1..1.
            if (i >= 4) {
                value = (value + 1.0F) * 0.5F;
                values[i] = synaxis$clamp(value, 0.0F, 1.0F);
            } else {
                values[i] = synaxis$clamp(value, -1.0F, 1.0F);
            }
        }

        return values;
    }

    @Unique
    private static float synaxis$clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
