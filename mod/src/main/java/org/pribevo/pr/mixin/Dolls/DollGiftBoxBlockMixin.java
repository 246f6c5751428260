/*
 * After the gift box block builds its drop list, this adds at most one bonus stack to it: a smart
 * slab from the maid mod, or an item looked up by id in the kubejs namespace. The returned list is
 * changed in place, so it has to be a mutable list.
 */
package org.pribevo.pr.mixin.Dolls;

import com.github.tartaricacid.touhoulittlemaid.init.InitItems;
import com.github.ysbbbbbb.kaleidoscopedoll.block.DollGiftBoxBlock;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DollGiftBoxBlock.class, remap = false)
public abstract class DollGiftBoxBlockMixin implements EntityBlock {
    // Occasionally adds a bonus item to the gift box drops
    @Inject(method = "getDrops", at = @At("RETURN"))
    private void onGetDrops(
            BlockState state, LootParams.Builder lootParamsBuilder,
            CallbackInfoReturnable<List<ItemStack>> cir) {
        // First roll on the level's random source: an 11% chance for the slab.
        if(lootParamsBuilder.getLevel().random.nextFloat() < 0.11f) {
            cir.getReturnValue().add(InitItems.SMART_SLAB_INIT.get().getDefaultInstance());
        }else if(lootParamsBuilder.getLevel().random.nextFloat() < 0.08f) {
            // Looked up at drop time; if nothing is registered under that id, the item registry
            // returns its default entry, air, and the added stack is empty.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kubejs", "ticket"));
            cir.getReturnValue().add(new ItemStack(item));
        }
    }
}
