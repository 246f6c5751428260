/*
 * Identifies a constraint owner by a dimension, a system key and a local id inside that system,
 * with no block position. The dimension is stored directly, and the stable id joins the dimension
 * key, system and localId with '|'. All three components must be non-null.
 */
package com.brabefen.synaxis.foundation.physics.constraint.owner;

import com.brabefen.synaxis.Synaxis;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record SystemConstraintOwner(
        ResourceKey<Level> dimension,
        ResourceLocation system,
        ResourceLocation localId
) implements ConstraintOwner {

    public static final ResourceLocation TYPE = Synaxis.id("system");

    public SystemConstraintOwner {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(system, "system");
        Objects.requireNonNull(localId, "localId");
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    @Override
    public String stableId() {
        return dimension.location() + "|" + system + "|" + localId;
    }
}
