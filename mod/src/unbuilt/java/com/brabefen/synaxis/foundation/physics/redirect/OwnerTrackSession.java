/*
 * Closable handle for one owner position that binds named slots to positions under a tracking
 * policy and can unbind them again.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface OwnerTrackSession extends AutoCloseable {
    WorldBlockPos ownerPos();

    boolean active();

    void bind(TrackSlot slot, WorldBlockPos pos, TrackPolicy policy);

    /**
     * The two-argument bind uses FOLLOW_REMAP.
     */
    default void bind(TrackSlot slot, WorldBlockPos pos) {
        bind(slot, pos, TrackPolicy.FOLLOW_REMAP);
    }

    void unbind(TrackSlot slot);

    @Override
    void close();

    /**
     * NOOP ignores every bind, unbind and close, always reports inactive and gives the overworld
     * origin as its owner position.
     */
    OwnerTrackSession NOOP = new OwnerTrackSession() {
        @Override
        public WorldBlockPos ownerPos() {
            return new WorldBlockPos(Level.OVERWORLD, BlockPos.ZERO);
        }

        @Override
        public boolean active() {
            return false;
        }

        @Override
        public void bind(TrackSlot slot, WorldBlockPos pos, TrackPolicy policy) {
        }

        @Override
        public void unbind(TrackSlot slot) {
        }

        @Override
        public void close() {
        }
    };
}
