/*
 * Reports which face of a block the local client is aimed at, returning null when the current hit
 * result is absent or is not a block hit.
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
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.hitResult instanceof BlockHitResult result && result.getType() == HitResult.Type.BLOCK) {
            return result.getDirection();
        }
        return null;
    }
}
