// Stand-in for Aeronautics' dev.eriksonn.aeronautics.util.AeroSoundDistUtil: a plain replacement written from this program's callers.
package dev.eriksonn.aeronautics.util;

import dev.eriksonn.aeronautics.content.blocks.hot_air.sound.BalloonBurnerSoundInstance;

import net.minecraft.client.Minecraft;

/** Client sound helpers. */
public final class AeroSoundDistUtil {
    private AeroSoundDistUtil() {
    }

    /** Keeps the two global burner sounds queued with the client's sound manager. */
    public static void tickGlobalBurnerSound() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        minecraft.getSoundManager().queueTickingSound(BalloonBurnerSoundInstance.GLOBAL_HOT_AIR_BURNER_SOUND);
        minecraft.getSoundManager().queueTickingSound(BalloonBurnerSoundInstance.GLOBAL_STEAM_VENT_AIR_BURNER_SOUND);
    }
}
