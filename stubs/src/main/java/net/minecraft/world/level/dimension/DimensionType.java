// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a plain replacement written from this program's callers.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** What a dimension is like; here only where its files lie in a world folder. */
public final class DimensionType {
    private DimensionType() {
    }

    /** The overworld's files lie in the world folder itself, the nether's in DIM-1, the end's in DIM1, others' in dimensions/<namespace>/<path>. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension.equals(Level.OVERWORLD)) {
            return worldFolder;
        }
        if (dimension.equals(Level.NETHER)) {
            return worldFolder.resolve("DIM-1");
        }
        if (dimension.equals(Level.END)) {
            return worldFolder.resolve("DIM1");
        }
        return worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }
}
