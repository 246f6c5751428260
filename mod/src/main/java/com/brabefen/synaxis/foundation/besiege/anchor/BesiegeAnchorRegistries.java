/*
 * Gets the anchor registry held in a server level's saved data, throwing IllegalArgumentException
 * for a null level.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import net.minecraft.server.level.ServerLevel;

public final class BesiegeAnchorRegistries {
    private BesiegeAnchorRegistries() {
    }

    public static BesiegeAnchorRegistry forLevel(ServerLevel level) {
        if (level == null) {
            throw new IllegalArgumentException("Besiege anchor registry requires a server level");
        }
        return BesiegeAnchorSavedData.get(level).registry();
    }
}
