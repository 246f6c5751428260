// Stand-in for Create's com.simibubi.create.foundation.data.AssetLookup: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateItemModelProvider;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;

import net.minecraft.world.item.Item;

/** Model generators that point at model files shipped with the mod. */
public final class AssetLookup {
    private AssetLookup() {
    }

    /** The item uses the existing "item/<name>" model file. */
    public static <I extends Item> NonNullBiConsumer<DataGenContext<Item, I>, RegistrateItemModelProvider> existingItemModel() {
        return (context, provider) -> provider.withExistingParent(context.getName(), provider.modLoc("item/" + context.getName()));
    }
}
