/*
 * Entry point that picks a screen builder by logical side. The client gets the workbench renderer
 * and everything else gets the server shell.
 */
package com.brabefen.synaxis.content.blocks.cimulink.ui;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlockEntity;

import net.minecraft.world.entity.player.Player;

public final class LuacuitEndpointUiRouter {
    private LuacuitEndpointUiRouter() {
    }

    public static ModularUI render(CimulinkEndpointBlockEntity blockEntity, Player player) {
        // Deciding by the player's level means the same call site yields different element trees
        // on each side.
        if (player.level().isClientSide()) {
            return LuacuitEndpointClientRenderer.render(blockEntity, player);
        }
        return LuacuitEndpointServerShell.render(blockEntity, player);
    }
}
