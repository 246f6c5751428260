/*
 * Replaces the ItemStack built inside dropGiftBox with one of three coloured gift boxes, ignoring
 * the item originally passed to the constructor. The redirect handler receives that constructor
 * argument followed by dropGiftBox's own parameters, which supplies the random source. With no
 * ordinal set, every new ItemStack(ItemLike) in dropGiftBox is redirected this way.
 */
package org.pribevo.pr.mixin.Dolls;

import com.github.ysbbbbbb.kaleidoscopedoll.block.DollMachineBlock;
import com.github.ysbbbbbb.kaleidoscopedoll.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DollMachineBlock.class, remap = false)
public class DollMachineBlockMixin {
    // Replaces the dropped gift box with a randomly coloured one
    @Redirect(method = "dropGiftBox", at = @At(value = "NEW", target = "(Lnet/minecraft/world/level/ItemLike;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack pr$replaceBox(ItemLike item, ServerLevel world,
                                    BlockState state, BlockPos pos, RandomSource random) {
        // nextInt(3) yields 0, 1 or 2 with equal chance, so each colour has a one-in-three chance;
        // the default arm handles 2.
        int i = random.nextInt(3);
        ItemStack stack;
        stack = switch (i) {
            case 0 -> new ItemStack(ModItems.GREEN_DOLL_GIFT_BOX.get());
            case 1 -> new ItemStack(ModItems.YELLOW_DOLL_GIFT_BOX.get());
            default -> new ItemStack(ModItems.PURPLE_DOLL_GIFT_BOX.get());
        };
        return stack;
    }
}
