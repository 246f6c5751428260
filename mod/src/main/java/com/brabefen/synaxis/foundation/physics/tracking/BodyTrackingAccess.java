/*
 * Decides whether a server player is tracking a given physics body in a level; `EMPTY` answers
 * false for every query.
 */
package com.brabefen.synaxis.foundation.physics.tracking;

import com.brabefen.synaxis.foundation.physics.BodyId;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface BodyTrackingAccess {
    BodyTrackingAccess EMPTY = (level, player, bodyId) -> false;

    boolean isTracking(ServerLevel level, ServerPlayer player, BodyId bodyId);
}
