// Stand-in for Aeronautics' dev.eriksonn.aeronautics.content.blocks.hot_air.sound.BalloonBurnerSoundInstance: a plain replacement written from this program's callers.
package dev.eriksonn.aeronautics.content.blocks.hot_air.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** The looping burner sound; one global instance per burner kind. Nothing is heard here. */
public class BalloonBurnerSoundInstance extends AbstractTickableSoundInstance {
    public static final BalloonBurnerSoundInstance GLOBAL_HOT_AIR_BURNER_SOUND =
            new BalloonBurnerSoundInstance(ResourceLocation.fromNamespaceAndPath("aeronautics", "hot_air_burner"));
    public static final BalloonBurnerSoundInstance GLOBAL_STEAM_VENT_AIR_BURNER_SOUND =
            new BalloonBurnerSoundInstance(ResourceLocation.fromNamespaceAndPath("aeronautics", "steam_vent"));

    private final ResourceLocation soundId;
    private int ticks;

    /** No sound event is made for the id: nothing is heard here, so getSound() is null. */
    public BalloonBurnerSoundInstance(ResourceLocation soundId) {
        super((SoundEvent) null, SoundSource.AMBIENT, RandomSource.create());
        this.soundId = soundId;
    }

    public ResourceLocation getSoundId() {
        return soundId;
    }

    /** Stopped once stop() was called, as any tickable sound. */
    @Override
    public boolean isStopped() {
        return super.isStopped();
    }

    @Override
    public void tick() {
        ticks++;
    }

    public int getTicks() {
        return ticks;
    }
}
