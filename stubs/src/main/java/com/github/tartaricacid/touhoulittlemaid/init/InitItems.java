// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.init.InitItems: a plain replacement written from this program's callers.
package com.github.tartaricacid.touhoulittlemaid.init;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** The mod's items the code names; each is made once, on first use. */
public final class InitItems {
    public static final Supplier<Item> SMART_SLAB_INIT = memoize(() -> new Item(new Item.Properties()));

    private InitItems() {
    }

    private static Supplier<Item> memoize(Supplier<Item> factory) {
        return new Supplier<>() {
            private Item item;

            @Override
            public synchronized Item get() {
                if (item == null) {
                    item = factory.get();
                }
                return item;
            }
        };
    }
}
