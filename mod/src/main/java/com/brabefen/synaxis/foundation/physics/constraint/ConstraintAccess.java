/*
 * Defines operations to add, replace, configure, command, remove and query constraints, each keyed
 * by ConstraintKey. Results are reported as ConstraintUpdateResult values, not as exceptions.
 * Implementations must provide the single-spec replace, remove, removeBody, removeOwnedBy and
 * spec. The defaults build on these. Configured replace chains replace and then configure, and
 * isActive reads status. Any command or configure that is not overridden answers
 * UNSUPPORTED_COMMAND, and the default execution mode is EVENTUAL_GAME_THREAD.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.command.ConstraintCommand;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

import java.util.Optional;

/**
 * Body-constraint management facade.
 *
 * <p>{@link #executionMode()} -> {@link ConstraintExecutionMode#EVENTUAL_GAME_THREAD}
 * means commands through this facade are deferred.
 * {@link ConstraintExecutionMode#IMMEDIATE_SUBSTEP} means the facade applies the
 * command against the body's current physics-pipeline state at that call site.
 * {@link ConstraintExecutionMode#READ_ONLY} means mutation commands are rejected.
 */
public interface ConstraintAccess {
    ConstraintAccess EMPTY = new ConstraintAccess() {
        @Override
        public ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }

        // Overridden so the EMPTY instance returns INVALID_PHASE at once, without going through
        // the default chaining.
        @Override
        public ConstraintUpdateResult replace(
            ConstraintKey key,
            ConstraintSpec spec,
            ConstraintConfiguration configuration
        ) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }

        @Override
        public ConstraintUpdateResult remove(ConstraintKey key) {
            return ConstraintUpdateResult.INVALID_PHASE;
        }

        @Override
        public int removeBody(BodyId bodyId) {
            return 0;
        }

        @Override
        public ConstraintUpdateResult command(ConstraintKey key, ConstraintCommand command) {
            return ConstraintUpdateResult.NOT_FOUND;
        }

        @Override
        public ConstraintUpdateResult configure(ConstraintKey key, ConstraintConfiguration configuration) {
            return ConstraintUpdateResult.NOT_FOUND;
        }

        @Override
        public ConstraintExecutionMode executionMode() {
            return ConstraintExecutionMode.READ_ONLY;
        }

        @Override
        public void removeOwnedBy(ConstraintOwner owner) {
            // No-op because the empty access has no constraint state.
        }

        @Override
        public Optional<ConstraintSpec> spec(ConstraintKey key) {
            return Optional.empty();
        }

        @Override
        public Optional<ConstraintConfiguration> configuration(ConstraintKey key) {
            return Optional.empty();
        }

        @Override
        public Optional<ConstraintStatus> status(ConstraintKey key) {
            return Optional.empty();
        }
    };

    ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec);

    default ConstraintUpdateResult replace(
        ConstraintKey key,
        ConstraintSpec spec,
        ConstraintConfiguration configuration
    ) {
        var result = replace(key, spec);
        // Only APPLIED, QUEUED and STORED_DESIRED count as success. Any other result from replace
        // is returned as-is, and configure is skipped.
        if (result != ConstraintUpdateResult.APPLIED
            && result != ConstraintUpdateResult.QUEUED
            && result != ConstraintUpdateResult.STORED_DESIRED
        ) {
            return result;
        }
        // A null configuration is treated as EMPTY. Because EMPTY.isEmpty() is true, the replace
        // result comes back unchanged.
        var safeConfiguration = configuration == null ? ConstraintConfiguration.EMPTY : configuration;
        if (safeConfiguration.isEmpty()) {
            return result;
        }
        // Example: replace returns QUEUED, then configure returns APPLIED, so the caller gets
        // QUEUED. If configure instead returns UNSUPPORTED_COMMAND, the caller gets that, even
        // though the spec was already accepted. This method makes no call to undo it.
        var configured = configure(key, safeConfiguration);
        return configured == ConstraintUpdateResult.APPLIED
            || configured == ConstraintUpdateResult.QUEUED
            || configured == ConstraintUpdateResult.STORED_DESIRED
            ? result
            : configured;
    }

    ConstraintUpdateResult remove(ConstraintKey key);

    /**
     * Returns how many constraints were removed for the body.
     */
    int removeBody(BodyId bodyId);

    /**
     * Implementations that accept commands must override this method; otherwise every command is
     * rejected.
     */
    default ConstraintUpdateResult command(ConstraintKey key, ConstraintCommand command) {
        return ConstraintUpdateResult.UNSUPPORTED_COMMAND;
    }

    default ConstraintUpdateResult configure(ConstraintKey key, ConstraintConfiguration configuration) {
        return ConstraintUpdateResult.UNSUPPORTED_COMMAND;
    }

    default ConstraintExecutionMode executionMode() {
        return ConstraintExecutionMode.EVENTUAL_GAME_THREAD;
    }

    void removeOwnedBy(ConstraintOwner owner);

    Optional<ConstraintSpec> spec(ConstraintKey key);

    default Optional<ConstraintConfiguration> configuration(ConstraintKey key) {
        return Optional.empty();
    }

    default Optional<ConstraintStatus> status(ConstraintKey key) {
        return Optional.empty();
    }

    default boolean isActive(ConstraintKey key) {
        // An absent status counts as inactive, so unknown keys and the EMPTY access both give
        // false.
        return status(key).map(ConstraintStatus::active).orElse(false);
    }
}
