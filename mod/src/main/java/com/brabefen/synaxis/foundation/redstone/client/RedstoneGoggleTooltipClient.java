/*
 * Reports which face of a block the client's crosshair targets, or null when the current hit
 * result is absent or not a block hit.
 */
package com.brabefen.synaxis.foundation.redstone.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class RedstoneGoggleTooltipClient {
    private RedstoneGoggleTooltipClient() {
    }

    public static Direction lookingAtFaceDirection() {
        var minecraft = Minecraft.getInstance();
        // The type check also filters out misses, which can still be BlockHitResult instances.
        return minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                ? hit.getDirection()
                : null;
    }
}
