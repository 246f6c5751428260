/*
 * Guards the server handler that opens a portable stock ticker. Before the original handle body
 * runs, the player's inventory is searched, and if no portable stock ticker stack is found the
 * call is cancelled. The found stack is used only for this null check, and otherwise the original
 * handler continues unchanged.
 */
package org.pribevo.pr.mixin.cmp;

import com.kreidev.cmpackagecouriers.stock_ticker.OpenPortableStockTicker;
import com.kreidev.cmpackagecouriers.stock_ticker.PortableStockTicker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = OpenPortableStockTicker.class, remap = false)
public abstract class OpenPortableStockTickerMixin {
    @Inject(at = @At("HEAD"), method = "handle", cancellable = true)
    private void handle(ServerPlayer player, CallbackInfo ci) {
        ItemStack stack = PortableStockTicker.find(player.getInventory());
        if (stack == null) {
            ci.cancel();
        }
    }
}
