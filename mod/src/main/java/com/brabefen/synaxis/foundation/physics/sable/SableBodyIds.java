/*
 * Builds a BodyId for a Sable sub-level by pairing a dimension key with that sub-level's unique
 * id.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SableBodyIds {
    private SableBodyIds() {
    }

    /**
     * Takes the dimension from the given level, then delegates to the other overload.
     */
    public static BodyId of(Level level, SubLevel subLevel) {
        return of(level.dimension(), subLevel);
    }

    public static BodyId of(ResourceKey<Level> dimension, SubLevel subLevel) {
        return new BodyId(dimension, subLevel.getUniqueId());
    }
}
