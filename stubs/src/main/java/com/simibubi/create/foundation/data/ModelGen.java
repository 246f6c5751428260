// Stand-in for Create's com.simibubi.create.foundation.data.ModelGen: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import net.minecraft.world.item.Item;

/** Builder transforms for item models. */
public final class ModelGen {
    private ModelGen() {
    }

    /** The item uses the block's own "block/<name>/item" model; registers the item and returns to the parent. */
    public static <I extends Item, P> NonNullFunction<ItemBuilder<I, P>, P> customItemModel() {
        return builder -> builder
                .model((context, provider) -> provider.withExistingParent(context.getName(),
                        provider.modLoc("block/" + context.getName() + "/item")))
                .build();
    }
}
