package com.brabefen.synaxis.content.items.controllerwire;

import com.brabefen.synaxis.content.items.SynaxisItemTooltipSupport;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Cable for linking controller wires. Its clicks are handled by ControllerWireClientHandler,
 * which checks for this item in the main hand. Like the block items, it shows the tooltip line
 * kept under its description id.
 */
public class ControllerWireCableItem extends Item {

    public ControllerWireCableItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        SynaxisItemTooltipSupport.appendTooltip(getDescriptionId(), tooltip);
    }
}
