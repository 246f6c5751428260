/*
 * Adds a ticked flag to Aeronautics' balloon burner sound instances, so AeroSoundDistUtilMixin can
 * tell whether each shared instance has ticked since its last check. tick() sets the flag at its
 * head. The ISingletonSoundInstance methods let the caller read the flag and reset it between
 * checks.
 */
package org.pribevo.pr.mixin.Aero;

import dev.eriksonn.aeronautics.content.blocks.hot_air.sound.BalloonBurnerSoundInstance;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.pribevo.pr.Content.Compact.ISingletonSoundInstance;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BalloonBurnerSoundInstance.class,remap = false)
public abstract class BalloonBurnerSoundInstanceMixin extends AbstractTickableSoundInstance implements ISingletonSoundInstance {
    @Unique
    boolean c6c$ticked = false;


    protected BalloonBurnerSoundInstanceMixin(SoundEvent soundEvent, SoundSource soundSource, RandomSource randomSource) {
        super(soundEvent, soundSource, randomSource);
    }

    @Inject(
            method = "isStopped",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void c6c$isStopped(CallbackInfoReturnable<Boolean> cir){
        // When the inherited check already reports stopped, true is returned and the target's own
        // isStopped body is skipped. Otherwise the original runs.
        if(super.isStopped()) cir.setReturnValue(true);
    }

    @Inject(
            method = "tick",
            at = @At("HEAD"),
            cancellable = false,
            require = 0
    )
    private void c6c$onTick(CallbackInfo ci){
        c6c$ticked = true;
    }

    @Override
    public boolean c6c$isTicked() {
        return c6c$ticked;
    }

    @Override
    public void c6c$clearStatus() {
        c6c$ticked = false;
    }
}
