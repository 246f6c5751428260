/*
 * Builds a physics snapshot from an execution owner: a null or absent owner gives
 * LuacuitPhysSnapshot.EMPTY; otherwise the snapshot holds the owner's model anchor and physics.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;

final class LuacuitPhysSnapshots {
    private LuacuitPhysSnapshots() {
    }

    static LuacuitPhysSnapshot snapshot(CimulinkExecutionOwner owner) {
        if (owner == null || !owner.present()) {
            return LuacuitPhysSnapshot.EMPTY;
        }
        return new LuacuitPhysSnapshot(owner.modelAnchor(), owner.physics());
    }
}
