/*
 * Records where one tracked slot was before and after a redirect, both as a block position and as
 * an optional owning body.
 */
package com.brabefen.synaxis.foundation.physics.redirect;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.Objects;
import java.util.Optional;

public record TrackDelta(
        TrackSlot slot,
        WorldBlockPos beforePos,
        WorldBlockPos afterPos,
        Optional<BodyId> beforeBody,
        Optional<BodyId> afterBody
) {
    public TrackDelta {
        slot      = Objects.requireNonNull(slot,      "slot");
        beforePos = Objects.requireNonNull(beforePos, "beforePos");
        afterPos  = Objects.requireNonNull(afterPos,  "afterPos");
        // Null optionals become empty, so the predicates below never meet null; slot and positions
        // must be present.
        beforeBody = beforeBody == null ? Optional.empty() : beforeBody;
        afterBody  = afterBody  == null ? Optional.empty() : afterBody;
    }

    public boolean posChanged() { return !beforePos.equals(afterPos); }
    public boolean bodyChanged() { return !beforeBody.equals(afterBody); }
    /**
     * A move from body A to body B counts as bodyChanged but as neither detached nor attached.
     */
    public boolean detached() { return beforeBody.isPresent() && afterBody.isEmpty(); }
    public boolean attached() { return beforeBody.isEmpty() && afterBody.isPresent(); }
}
