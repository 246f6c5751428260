// Stand-in for Minecraft: net.minecraft.client.sounds.SoundManager, a plain replacement written from this program's callers.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Keeps the sounds that are playing and ticks the tickable ones; nothing is heard. */
public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final List<TickableSoundInstance> queuedTicking = new ArrayList<>();
    private final List<TickableSoundInstance> ticking = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
        if (sound instanceof TickableSoundInstance tickable && !ticking.contains(tickable)) {
            ticking.add(tickable);
        }
    }

    /** Starts ticking the sound from the next tick. */
    public void queueTickingSound(TickableSoundInstance sound) {
        queuedTicking.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
        if (sound instanceof TickableSoundInstance tickable) {
            ticking.remove(tickable);
            queuedTicking.remove(tickable);
        }
    }

    public void stop() {
        playing.clear();
        ticking.clear();
        queuedTicking.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) || sound instanceof TickableSoundInstance tickable && ticking.contains(tickable);
    }

    /** Ticks every ticking sound (unless paused) and drops the ones that have stopped. */
    public void tick(boolean paused) {
        for (TickableSoundInstance sound : queuedTicking) {
            if (!ticking.contains(sound)) {
                ticking.add(sound);
            }
        }
        queuedTicking.clear();
        if (paused) {
            return;
        }
        for (TickableSoundInstance sound : new ArrayList<>(ticking)) {
            sound.tick();
            if (sound.isStopped()) {
                stop(sound);
            }
        }
    }
}
