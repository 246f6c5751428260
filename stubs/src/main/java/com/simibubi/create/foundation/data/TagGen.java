// Stand-in for Create's com.simibubi.create.foundation.data.TagGen: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.builders.BlockBuilder;
import com.tterrag.registrate.util.nullness.NonNullUnaryOperator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Builder transforms that add tags. */
public final class TagGen {
    /** The vanilla "mineable with pickaxe" block tag. */
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE =
            TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/pickaxe"));

    private TagGen() {
    }

    public static <T extends Block, P> NonNullUnaryOperator<BlockBuilder<T, P>> pickaxeOnly() {
        return builder -> builder.tag(MINEABLE_WITH_PICKAXE);
    }
}
