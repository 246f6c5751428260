/*
 * Read-write gateway for constraints keyed by ConstraintKey. Callers can create or replace a
 * constraint from a spec in a ServerLevel, remove one by key or by owner position, and look up its
 * live handle or stored spec. EMPTY does nothing and answers every lookup with an empty Optional.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public interface ConstraintAccess {
    ConstraintAccess EMPTY = new ConstraintAccess() {
        @Override
        public Optional<ConstraintHandle> replace(ServerLevel level, ConstraintKey key, ConstraintSpec spec) {
            return Optional.empty();
        }

        @Override
        public void remove(ConstraintKey key) {
        }

        @Override
        public void removeOwnedBy(WorldBlockPos owner) {
        }

        @Override
        public Optional<ConstraintHandle> get(ConstraintKey key, boolean refresh) {
            return Optional.empty();
        }

        @Override
        public Optional<ConstraintSpec> spec(ConstraintKey key) {
            return Optional.empty();
        }
    };

    Optional<ConstraintHandle> replace(ServerLevel level, ConstraintKey key, ConstraintSpec spec);

    void remove(ConstraintKey key);

    void removeOwnedBy(WorldBlockPos owner);

    Optional<ConstraintHandle> get(ConstraintKey key, boolean refresh);

    /**
     * Unlike the ConstraintGraphAccess shorthands, the one-argument get refreshes by default; peek
     * is the form that skips the refresh.
     */
    default Optional<ConstraintHandle> get(ConstraintKey key) {
        return get(key, true);
    }

    default Optional<ConstraintHandle> peek(ConstraintKey key) {
        return get(key, false);
    }

    Optional<ConstraintSpec> spec(ConstraintKey key);
}
