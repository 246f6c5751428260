/*
 * Describes one redirect event for an owner in a server level: its phase and kind, the topology
 * epoch, the owner's block position before and after and whether it moved, and the track deltas
 * per slot, together with read access to physics and to constraints.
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

    Object ownerKey();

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
