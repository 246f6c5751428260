/*
 * Replaces Aeronautics' global burner sound tick with one that re-queues each of the two shared
 * burner sound instances only if it has not ticked since the last call. It works with
 * BalloonBurnerSoundInstanceMixin, whose tick() sets a per-instance flag. This method reads that
 * flag and then clears it, so the next call starts fresh.
 */
package org.pribevo.pr.mixin.Aero;

import dev.eriksonn.aeronautics.content.blocks.hot_air.sound.BalloonBurnerSoundInstance;
import dev.eriksonn.aeronautics.util.AeroSoundDistUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;

import org.pribevo.pr.Content.Compact.ISingletonSoundInstance;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AeroSoundDistUtil.class,remap = false)
public abstract class AeroSoundDistUtilMixin {
    @Inject(
            method = "tickGlobalBurnerSound",
            at =  @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private static void c6c$onTickGlobalBurnerSound(CallbackInfo ci){
        // Cancelling at the head means the original body never runs. Because of require = 0,
        // loading continues if the target method is absent.
        ci.cancel();
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        SoundManager soundManager = minecraft.getSoundManager();
        // With no level or while paused, nothing is queued and the flags are not cleared, so they
        // carry over to the next unpaused call.
        if(level != null && !minecraft.isPaused()){
            // An instance that ticked since the last clear is not queued again. One that did not
            // tick is handed to the sound manager as a ticking sound.
            if(!((ISingletonSoundInstance)BalloonBurnerSoundInstance.GLOBAL_HOT_AIR_BURNER_SOUND).c6c$isTicked()){
                soundManager.queueTickingSound(BalloonBurnerSoundInstance.GLOBAL_HOT_AIR_BURNER_SOUND);
            }
            ((ISingletonSoundInstance)BalloonBurnerSoundInstance.GLOBAL_HOT_AIR_BURNER_SOUND).c6c$clearStatus();
            if(!((ISingletonSoundInstance)BalloonBurnerSoundInstance.GLOBAL_STEAM_VENT_AIR_BURNER_SOUND).c6c$isTicked()){
                soundManager.queueTickingSound(BalloonBurnerSoundInstance.GLOBAL_STEAM_VENT_AIR_BURNER_SOUND);
            }
            ((ISingletonSoundInstance)BalloonBurnerSoundInstance.GLOBAL_STEAM_VENT_AIR_BURNER_SOUND).c6c$clearStatus();
        }
    }
}
