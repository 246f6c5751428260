/*
 * Client-side copy of a block command outcome. from copies the container id, block position,
 * command id, accepted flag and message from a BlockCommandResultPayload, field for field.
 */
package com.brabefen.synaxis.foundation.ui.session;

import com.brabefen.synaxis.foundation.network.BlockCommandResultPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public record UiCommandResult(int containerId, BlockPos pos, ResourceLocation commandId, boolean accepted, String message) {
    public static UiCommandResult from(BlockCommandResultPayload payload) {
        return new UiCommandResult(
            payload.containerId(),
            payload.pos(),
            payload.commandId(),
            payload.accepted(),
            payload.message()
        );
    }
}
