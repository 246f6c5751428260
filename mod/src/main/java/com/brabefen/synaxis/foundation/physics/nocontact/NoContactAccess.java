/*
 * Manages per-level pairs of bodies marked no-contact: adding or removing a pair, clearing every
 * pair that involves one body, testing a pair and listing all relations. Pair updates return a
 * NoContactUpdateResult instead of throwing, and removeBody returns how many pairs it removed.
 */
package com.brabefen.synaxis.foundation.physics.nocontact;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

public interface NoContactAccess {

    /**
     * Used when no backend is available: both pair updates return BACKEND_UNAVAILABLE, which is
     * not a success, removeBody reports 0, no pair exists and the relation list is empty.
     */
    NoContactAccess EMPTY = new NoContactAccess() {
        @Override
        public NoContactUpdateResult put(ServerLevel level, BodyId bodyA, BodyId bodyB) {
            return NoContactUpdateResult.BACKEND_UNAVAILABLE;
        }

        @Override
        public NoContactUpdateResult remove(ServerLevel level, BodyId bodyA, BodyId bodyB) {
            return NoContactUpdateResult.BACKEND_UNAVAILABLE;
        }

        @Override
        public int removeBody(ServerLevel level, BodyId body) {
            return 0;
        }

        @Override
        public boolean exists(ServerLevel level, BodyId bodyA, BodyId bodyB) {
            return false;
        }

        @Override
        public List<NoContactRelation> relations(ServerLevel level) {
            return List.of();
        }
    };

    NoContactUpdateResult put(ServerLevel level, BodyId bodyA, BodyId bodyB);

    NoContactUpdateResult remove(ServerLevel level, BodyId bodyA, BodyId bodyB);

    int removeBody(ServerLevel level, BodyId body);

    boolean exists(ServerLevel level, BodyId bodyA, BodyId bodyB);

    List<NoContactRelation> relations(ServerLevel level);
}
