/*
 * Block item that appends the hand-filled lang tooltip line stored under its description id.
 */
package com.brabefen.synaxis.content.items;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * Block item that shows the tooltip line kept under its description id (see
 * SynaxisItemTooltipSupport).
 */
public class SynaxisTooltipBlockItem extends BlockItem {

    public SynaxisTooltipBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Called after super, so the gray line comes below any lines the base item adds. It is
        // skipped when its translation is blank or missing.
        SynaxisItemTooltipSupport.appendTooltip(getDescriptionId(), tooltip);
    }
}
