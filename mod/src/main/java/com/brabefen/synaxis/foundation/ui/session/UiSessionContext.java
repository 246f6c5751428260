/*
 * Bundles the player, owning block entity and container id that snapshot providers read.
 */
package com.brabefen.synaxis.foundation.ui.session;

import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;

import net.minecraft.server.level.ServerPlayer;

public record UiSessionContext(
    ServerPlayer player,
    NetworkBlockEntityAccess blockEntity,
    int containerId
) {
}
