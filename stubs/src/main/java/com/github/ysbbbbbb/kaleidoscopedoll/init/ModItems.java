// Stand-in for Kaleidoscope Doll's com.github.ysbbbbbb.kaleidoscopedoll.init.ModItems: a plain replacement written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopedoll.init;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** The mod's items the code names; each is made once, on first use. */
public final class ModItems {
    public static final Supplier<Item> RED_DOLL_GIFT_BOX = memoize();
    public static final Supplier<Item> GREEN_DOLL_GIFT_BOX = memoize();
    public static final Supplier<Item> YELLOW_DOLL_GIFT_BOX = memoize();
    public static final Supplier<Item> PURPLE_DOLL_GIFT_BOX = memoize();

    private ModItems() {
    }

    private static Supplier<Item> memoize() {
        return new Supplier<>() {
            private Item item;

            @Override
            public synchronized Item get() {
                if (item == null) {
                    item = new Item(new Item.Properties());
                }
                return item;
            }
        };
    }
}
