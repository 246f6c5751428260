// Stand-in for Minecraft: net.minecraft.client.resources.sounds.SoundInstance, a plain replacement written from this program's callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound to be played at a place; nothing is heard. */
public interface SoundInstance {
    SoundEvent getSound();

    SoundSource getSource();

    boolean isLooping();

    int getDelay();

    float getVolume();

    float getPitch();

    double getX();

    double getY();

    double getZ();
}
