/*
 * Identifies a constraint owner by one block position, taking its dimension from that position and
 * always returning it from blockPos. The stable id joins the dimension key and the block
 * coordinates with '|', so position (1, 64, -3) in minecraft:overworld gives
 * minecraft:overworld|1|64|-3.
 */
package com.brabefen.synaxis.foundation.physics.constraint.owner;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record BlockConstraintOwner(WorldBlockPos pos) implements ConstraintOwner {

    public static final ResourceLocation TYPE = Synaxis.id("block");

    /**
     * Rejects a null position here, because every accessor reads from it.
     */
    public BlockConstraintOwner {
        Objects.requireNonNull(pos, "pos");
    }

    @Override
    public ResourceKey<Level> dimension() {
        return pos.dimension();
    }

    @Override
    public ResourceLocation type() {
        return TYPE;
    }

    @Override
    public String stableId() {
        return pos.dimension().location() + "|" + pos.pos().getX() + "|" + pos.pos().getY() + "|" + pos.pos().getZ();
    }

    @Override
    public Optional<WorldBlockPos> blockPos() {
        return Optional.of(pos);
    }
}
