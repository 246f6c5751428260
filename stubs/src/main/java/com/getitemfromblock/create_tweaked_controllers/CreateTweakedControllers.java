// Stand-in for Create Tweaked Controllers' entry class: a plain replacement written from this program's callers.
package com.getitemfromblock.create_tweaked_controllers;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Built by the loader; registers the tweaked linked controller item under the mod's id. */
@Mod(CreateTweakedControllers.MOD_ID)
public final class CreateTweakedControllers {
    public static final String MOD_ID = "create_tweaked_controllers";

    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    public static final DeferredItem<Item> TWEAKED_LINKED_CONTROLLER =
            ITEMS.registerItem("tweaked_linked_controller", Item::new, new Item.Properties().stacksTo(1));

    public CreateTweakedControllers(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
