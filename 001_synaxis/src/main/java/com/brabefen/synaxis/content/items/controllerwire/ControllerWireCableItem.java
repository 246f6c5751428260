package com.brabefen.synaxis.content.items.controllerwire;

import net.minecraft.world.item.Item;

/**
 * Cable for linking controller wires. Its clicks are handled by ControllerWireClientHandler,
 * which checks for this item in the main hand.
 */
public class ControllerWireCableItem extends Item {

    public ControllerWireCableItem(Properties properties) {
        super(properties);
    }
}
