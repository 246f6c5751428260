/*
 * Wraps a SableConstraintAccess for use during one substep on one server level, gating writes by
 * execution mode and dimension. Each mutating call first requires IMMEDIATE_SUBSTEP mode, then
 * rejects null input, then checks that the constraint owner belongs to this level's dimension; for
 * replace, both bodies must belong to it too. Failures are reported as a ConstraintUpdateResult
 * instead of being thrown, and calls that pass are forwarded to the delegate. Reads of spec,
 * configuration and status go straight to the delegate with no mode or dimension filter.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintExecutionMode;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintStatus;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintUpdateResult;
import com.brabefen.synaxis.foundation.physics.constraint.command.ConstraintCommand;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

final class SableSubstepConstraintAccess implements ConstraintAccess {
    private final SableConstraintAccess delegate;
    private final ServerLevel level;
    private final ConstraintExecutionMode mode;

    /**
     * All three collaborators are required, so construction fails at once on null instead of at
     * the first call.
     */
    SableSubstepConstraintAccess(SableConstraintAccess delegate, ServerLevel level, ConstraintExecutionMode mode) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.level = Objects.requireNonNull(level, "level");
        this.mode = Objects.requireNonNull(mode, "mode");
    }

    @Override
    public ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec) {
        // Checks run with the phase first: a null key outside IMMEDIATE_SUBSTEP reports
        // INVALID_PHASE, not INVALID_SPEC.
        if (mode != ConstraintExecutionMode.IMMEDIATE_SUBSTEP) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }
        if (key == null || spec == null) {
            return ConstraintUpdateResult.INVALID_SPEC;
        }
        // A spec is rejected if either body lies in another dimension, even when the key's owner
        // is local. No constraint spanning two dimensions gets past this wrapper.
        if (!isCurrentDimension(key) || !specBodiesInCurrentDimension(spec)) {
            return ConstraintUpdateResult.INVALID_DIMENSION;
        }
        // The delegate is handed this level before each forwarded write in replace, remove and
        // removeBody.
        delegate.registerLevel(level);
        return delegate.replace(key, spec);
    }

    @Override
    public ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec, ConstraintConfiguration configuration) {
        if (mode != ConstraintExecutionMode.IMMEDIATE_SUBSTEP) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }
        if (key == null || spec == null) {
            return ConstraintUpdateResult.INVALID_SPEC;
        }
        if (!isCurrentDimension(key) || !specBodiesInCurrentDimension(spec)) {
            return ConstraintUpdateResult.INVALID_DIMENSION;
        }
        delegate.registerLevel(level);
        return delegate.replace(key, spec, configuration);
    }

    @Override
    public ConstraintUpdateResult remove(ConstraintKey key) {
        if (mode != ConstraintExecutionMode.IMMEDIATE_SUBSTEP) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }
        if (key == null) {
            return ConstraintUpdateResult.INVALID_SPEC;
        }
        if (!isCurrentDimension(key)) {
            return ConstraintUpdateResult.INVALID_DIMENSION;
        }
        delegate.registerLevel(level);
        return delegate.remove(key);
    }

    @Override
    public ConstraintUpdateResult command(ConstraintKey key, ConstraintCommand command) {
        if (mode != ConstraintExecutionMode.IMMEDIATE_SUBSTEP) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }
        // A null key skips the dimension check and is passed to the delegate unchanged. No level
        // is registered before command or configure.
        if (key != null && !isCurrentDimension(key)) {
            return ConstraintUpdateResult.INVALID_DIMENSION;
        }
        return delegate.command(key, command);
    }

    @Override
    public ConstraintUpdateResult configure(ConstraintKey key, ConstraintConfiguration configuration) {
        if (mode != ConstraintExecutionMode.IMMEDIATE_SUBSTEP) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }
        if (key != null && !isCurrentDimension(key)) {
            return ConstraintUpdateResult.INVALID_DIMENSION;
        }
        return delegate.configure(key, configuration);
    }

    @Override
    public ConstraintExecutionMode executionMode() {
        return mode;
    }

    @Override
    public void removeOwnedBy(ConstraintOwner owner) {
        // This method returns nothing, so a null owner, the wrong mode or another dimension is
        // dropped silently.
        if (owner == null || mode != ConstraintExecutionMode.IMMEDIATE_SUBSTEP) {
            return;
        }
        if (!owner.dimension().equals(level.dimension())) {
            return;
        }
        delegate.removeOwnedBy(owner);
    }

    @Override
    public int removeBody(BodyId bodyId) {
        // Rejected calls return 0, the same value as a forwarded call whose delegate reports 0.
        if (bodyId == null || mode != ConstraintExecutionMode.IMMEDIATE_SUBSTEP) {
            return 0;
        }
        if (!bodyId.dimension().equals(level.dimension())) {
            return 0;
        }
        delegate.registerLevel(level);
        return delegate.removeBody(bodyId);
    }

    @Override
    public Optional<ConstraintSpec> spec(ConstraintKey key) {
        // Lookups are not scoped to this level, so keys owned in other dimensions can still be
        // read.
        return delegate.spec(key);
    }

    @Override
    public Optional<ConstraintConfiguration> configuration(ConstraintKey key) {
        return delegate.configuration(key);
    }

    @Override
    public Optional<ConstraintStatus> status(ConstraintKey key) {
        return delegate.status(key);
    }

    private boolean isCurrentDimension(ConstraintKey key) {
        // Assumes the key has a non-null owner; the callers check the key itself for null first.
        return key.owner().dimension().equals(level.dimension());
    }

    private boolean specBodiesInCurrentDimension(ConstraintSpec spec) {
        return spec.bodyA().dimension().equals(level.dimension())
                && spec.bodyB().dimension().equals(level.dimension());
    }
}
