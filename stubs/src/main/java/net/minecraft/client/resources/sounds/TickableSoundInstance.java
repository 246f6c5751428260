// Stand-in for Minecraft: net.minecraft.client.resources.sounds.TickableSoundInstance, a plain replacement written from this program's callers.
package net.minecraft.client.resources.sounds;

/** A sound updated every client tick until it reports stopped. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
