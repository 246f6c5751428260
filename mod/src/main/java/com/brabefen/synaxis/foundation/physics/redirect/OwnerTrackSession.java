/*
 * Session through which an owner binds track slots to world block positions under a policy and
 * later unbinds them; close ends the session. When the owner key is a WorldBlockPos, it also
 * serves as the owner's position.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

public interface OwnerTrackSession extends AutoCloseable {

    /**
     * Inert session that uses itself as owner key, so ownerPos returns null; it reports inactive
     * and ignores binds, unbinds and close.
     */
    OwnerTrackSession NOOP = new OwnerTrackSession() {
        @Override
        public Object ownerKey() {
            return this;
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

    Object ownerKey();

    default WorldBlockPos ownerPos() {
        return ownerKey() instanceof WorldBlockPos pos ? pos : null;
    }

    boolean active();

    void bind(TrackSlot slot, WorldBlockPos pos, TrackPolicy policy);

    /**
     * The two-argument form always binds with FOLLOW_REMAP as the policy.
     */
    default void bind(TrackSlot slot, WorldBlockPos pos) {
        bind(slot, pos, TrackPolicy.FOLLOW_REMAP);
    }

    void unbind(TrackSlot slot);

    @Override
    void close();
}
