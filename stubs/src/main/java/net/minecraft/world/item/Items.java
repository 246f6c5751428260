// Stand-in for Minecraft's net.minecraft.world.item.Items: a plain replacement written from this program's callers.
package net.minecraft.world.item;

/** The few vanilla items the code names. */
public final class Items {
    public static final Item AIR = named(new Item(new Item.Properties()), "air");
    public static final Item GLASS_BOTTLE = named(new Item(new Item.Properties()), "glass_bottle");
    public static final Item ELYTRA = named(new Item(new Item.Properties().durability(432)), "elytra");

    private Items() {
    }

    private static Item named(Item item, String name) {
        item.setDescriptionId("item.minecraft." + name);
        return item;
    }
}
