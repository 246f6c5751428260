/*
 * Picks the workbench UI builder by logical side: the client gets the graph renderer, and the
 * server gets the lightweight shell with the inventory window.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.world.entity.player.Player;

public final class CircuitWorkbenchUiRouter {
    private CircuitWorkbenchUiRouter() {
    }

    public static ModularUI render(CircuitBlockEntity blockEntity, Player player) {
        if (player.level().isClientSide()) {
            return CircuitLdGraphBlockUiRenderer.render(blockEntity, player);
        }
        return CircuitWorkbenchServerShell.render(blockEntity, player);
    }
}
