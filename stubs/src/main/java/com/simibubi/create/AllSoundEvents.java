// Stand-in for Create's com.simibubi.create.AllSoundEvents: a plain replacement written from this program's callers.
package com.simibubi.create;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Create's sounds. Sounds are not played here; each entry only knows its id. */
public final class AllSoundEvents {
    public static final SoundEntry CONTRAPTION_ASSEMBLE = new SoundEntry(Create.asResource("contraption_assemble"));
    public static final SoundEntry CONTRAPTION_DISASSEMBLE = new SoundEntry(Create.asResource("contraption_disassemble"));

    private AllSoundEvents() {
    }

    public static final class SoundEntry {
        private final ResourceLocation id;

        public SoundEntry(ResourceLocation id) {
            this.id = id;
        }

        public ResourceLocation getId() {
            return id;
        }

        /** Would play the sound at the position for nearby players; no sound is played here. */
        public void playOnServer(Level level, Vec3i pos) {
        }

        public void playOnServer(Level level, Vec3i pos, float volume, float pitch) {
        }
    }
}
