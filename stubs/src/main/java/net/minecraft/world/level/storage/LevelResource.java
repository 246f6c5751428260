// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage;

/** A file or folder of a world folder, by its name there (ROOT is the world folder itself). */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
