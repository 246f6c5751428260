/*
 * Routes a UI command to a block entity's command handler. When the player is a ServerPlayer, the
 * command runs directly on the server. Otherwise the command is sent as a packet carrying the
 * player's open container id, the block position and the value. A client send is skipped when the
 * block entity has no level, because the packet needs that level's registry access.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.ui.Unit;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class LdLibCommandBridge {
    private LdLibCommandBridge() {
    }

    public static void invoke(
        NetworkBlockEntityAccess blockEntity,
        Player player,
        CommandKey<?> command,
        Object value
    ) {
        if (player instanceof ServerPlayer) {
            // The key is a wildcard here, so the untyped value goes through invokeUnchecked
            // instead of the typed invoke.
            blockEntity.commands().invokeUnchecked(player, command, value);
            return;
        }
        if (blockEntity.getLevel() != null) {
            sendClientCommand(blockEntity, player, command, value);
        }
    }

    /**
     * Version for commands that carry no payload: Unit.INSTANCE is always the value, which keeps
     * the call typed on both paths.
     */
    public static void invokeUnit(
        NetworkBlockEntityAccess blockEntity,
        Player player,
        CommandKey<Unit> command
    ) {
        if (player instanceof ServerPlayer) {
            blockEntity.commands().invoke(player, command, Unit.INSTANCE);
            return;
        }
        if (blockEntity.getLevel() != null) {
            sendClientCommand(blockEntity, player, command, Unit.INSTANCE);
        }
    }

    /**
     * sendCommand needs a key and a value of the same type, so the key is cast to
     * CommandKey<Object>. Nothing here checks that the value matches the key.
     */
    @SuppressWarnings("unchecked")
    private static void sendClientCommand(
        NetworkBlockEntityAccess blockEntity,
        Player player,
        CommandKey<?> command,
        Object value
    ) {
        SynaxisPackets.sendCommand(
            currentContainerId(player),
            blockEntity.getBlockPos(),
            (CommandKey<Object>) command,
            value,
            blockEntity.getLevel().registryAccess()
        );
    }

    private static int currentContainerId(Player player) {
        // With no container menu open, -1 is sent as the container id.
        return player.containerMenu == null ? -1 : player.containerMenu.containerId;
    }
}
