/*
 * Describes one redirect to a listener: its phase and kind, the owner position before and after,
 * the change of each tracked slot, and read access to physics and constraints.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

import com.brabefen.synaxis.foundation.physics.PhysicsReadPort;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public interface OwnerRedirectContext {
    ServerLevel level();

    RedirectPhase phase();

    RedirectKind kind();

    long topologyEpoch();

    boolean afterStateResolved();

    WorldBlockPos ownerBefore();

    WorldBlockPos ownerAfter();

    boolean ownerMoved();

    Collection<TrackDelta> deltas();

    Optional<TrackDelta> delta(TrackSlot slot);

    PhysicsReadPort physics();

    ConstraintAccess constraints();
}
