// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.SableSchematicApiItems: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/** The API's items; each is made once, on first use. */
public final class SableSchematicApiItems {
    public static final Supplier<Item> BLUEPRINT_TOOL = memoize(() -> new Item(new Item.Properties().stacksTo(1)));
    public static final Supplier<Item> HONEY_WELDER = memoize(() -> new Item(new Item.Properties().stacksTo(1)));

    private SableSchematicApiItems() {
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
