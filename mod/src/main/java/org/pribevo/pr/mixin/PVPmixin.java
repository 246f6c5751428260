/*
 * Makes players unable to harm each other outside the Overworld. canHarmPlayer returns false when
 * the target's level is another dimension. In the Overworld, or when the target has no level, the
 * original check runs unchanged.
 */
package org.pribevo.pr.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PVPmixin {
    @Inject(method = "canHarmPlayer",at = @At("HEAD"),cancellable = true)
    private void onCanHarmPlayer(Player target, CallbackInfoReturnable<Boolean> cir){
        if(target.level() == null) return;
        if(target.level().dimension() != Level.OVERWORLD){
            cir.setReturnValue(false);
        }
    }
}
