/*
 * Declares two standalone items through the shared Registrate, each limited to stacks of one,
 * using an existing model file and an English display name. The empty register method exists so
 * that calling it loads the class and runs these registrations.
 */
package com.brabefen.synaxis.registry;

import com.simibubi.create.foundation.data.AssetLookup;
import com.tterrag.registrate.util.entry.ItemEntry;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.content.items.cimulink.AweInWandItem;
import com.brabefen.synaxis.content.items.controllerwire.ControllerWireCableItem;

import net.minecraft.world.item.Item;

public final class SynaxisItems {

    public static final ItemEntry<AweInWandItem> AWE_IN_WAND =
            Synaxis.getRegistrate()
                    .item("awe_in_wand", AweInWandItem::new)
                    .model(AssetLookup.existingItemModel())
                    .properties(properties -> properties.stacksTo(1))
                    .lang("Awe-In-Wand")
                    .register();

    /**
     * The creative tab code builds this item's stack from get(), so the entry must be registered
     * before tab contents are built.
     */
    public static final ItemEntry<ControllerWireCableItem> CONTROLLER_WIRE_CABLE =
            Synaxis.getRegistrate()
                    .item("controller_wire_cable", ControllerWireCableItem::new)
                    .model(AssetLookup.existingItemModel())
                    .properties(properties -> properties.stacksTo(1))
                    .lang("Controller Wire Cable")
                    .register();

    private SynaxisItems() {
    }

    public static void register() {
    }
}
