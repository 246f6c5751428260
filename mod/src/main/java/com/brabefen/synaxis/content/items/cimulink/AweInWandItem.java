package com.brabefen.synaxis.content.items.cimulink;

import com.brabefen.synaxis.content.items.SynaxisItemTooltipSupport;
import com.brabefen.synaxis.foundation.cimulink.view.client.AweInWandClientController;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The wand's clicks are handled on the client by the active wand mode, which sends whatever the
 * server must do as packets. Its clicks on blocks come before the block's own use; on the server
 * such a click only ends there, so the block's use doesn't run behind it. Like the block items, it
 * shows the tooltip line kept under its description id.
 */
public class AweInWandItem extends Item {

    public AweInWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        SynaxisItemTooltipSupport.appendTooltip(getDescriptionId(), tooltip);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The controller is client-only, so it is only reached on the client.
        if (!level.isClientSide()) {
            return InteractionResultHolder.pass(player.getItemInHand(hand));
        }
        return AweInWandClientController.use(player, hand);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        if (!context.getLevel().isClientSide()) {
            return InteractionResult.CONSUME;
        }
        return AweInWandClientController.useOn(context);
    }
}
