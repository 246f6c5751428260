/*
 * Defines the closed set of constraint owners: block, body and system. Each one supplies a
 * dimension, a type key and a stableId string. blockPos defaults to empty, and only the block
 * owner returns a position. The static factories just call the matching record constructors, so
 * those constructors' null checks apply to them as well.
 */
package com.brabefen.synaxis.foundation.physics.constraint.owner;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public sealed interface ConstraintOwner permits BlockConstraintOwner, BodyConstraintOwner, SystemConstraintOwner {

    ResourceKey<Level> dimension();

    ResourceLocation type();

    String stableId();

    default Optional<WorldBlockPos> blockPos() {
        return Optional.empty();
    }

    static BlockConstraintOwner block(WorldBlockPos pos) {
        return new BlockConstraintOwner(pos);
    }

    static BodyConstraintOwner body(BodyId body, ResourceLocation slot) {
        return new BodyConstraintOwner(body, slot);
    }

    static SystemConstraintOwner system(ResourceKey<Level> dimension, ResourceLocation system, ResourceLocation localId) {
        return new SystemConstraintOwner(dimension, system, localId);
    }
}
