// Stand-in for Create Tweaked Controllers' com.getitemfromblock.create_tweaked_controllers.packet.TweakedLinkedControllerButtonPacket: a plain replacement written from this program's callers.
package com.getitemfromblock.create_tweaked_controllers.packet;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The button states of a held tweaked controller, sent to the server (bit i is button i). */
public class TweakedLinkedControllerButtonPacket {
    private final short buttonStates;

    public TweakedLinkedControllerButtonPacket(short buttonStates) {
        this.buttonStates = buttonStates;
    }

    /** Acts on the held controller with the buttons; nothing is driven here. */
    protected void handleItem(ServerPlayer player, ItemStack heldItem) {
    }
}
