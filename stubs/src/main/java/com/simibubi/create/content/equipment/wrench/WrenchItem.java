// Stand-in for Create's com.simibubi.create.content.equipment.wrench.WrenchItem: a plain replacement written from this program's callers.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/** The wrench: used on a wrenchable block it wrenches it (sneaking: sneak-wrenches it). */
public class WrenchItem extends Item {

    public WrenchItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        if (!(state.getBlock() instanceof IWrenchable wrenchable)) {
            return super.useOn(context);
        }
        Player player = context.getPlayer();
        return player != null && player.isShiftKeyDown()
                ? wrenchable.onSneakWrenched(state, context)
                : wrenchable.onWrenched(state, context);
    }
}
