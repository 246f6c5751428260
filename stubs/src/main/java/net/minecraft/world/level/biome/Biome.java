// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a plain replacement written from this program's callers.
package net.minecraft.world.level.biome;

/** A biome; here only its mob spawn settings. */
public class Biome {
    private final MobSpawnSettings mobSettings;

    public Biome(MobSpawnSettings mobSettings) {
        this.mobSettings = mobSettings;
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }
}
