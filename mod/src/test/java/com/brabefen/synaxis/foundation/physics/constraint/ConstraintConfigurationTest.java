/*
 * Tests ConstraintConfiguration and the three-argument replace of ConstraintAccess. The first test
 * expects an AxisLimit with its lower bound above its upper bound, or with a NaN bound, to be
 * rejected. It also expects withGenericLimit to overwrite a limit per axis, removing an absent
 * axis to return the same instance, and an explicit contacts setting to count as non-empty. The
 * second test uses ScriptedAccess to check the call order: configure runs only after a successful
 * replace and is skipped for null or empty configurations. The replace result is returned unless
 * configure fails, in which case configure's result comes back.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.RecordingStepContext;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConstraintConfigurationTest {
    /** An access whose replace and configure answer as told and record the calls. */
    private static final class ScriptedAccess implements ConstraintAccess {
        /**
         * Records the names of replace and configure calls in order; the other members record
         * nothing.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Both results default to APPLIED, so an instance left unscripted succeeds at both steps.
         */
        ConstraintUpdateResult replaceResult = ConstraintUpdateResult.APPLIED;
        ConstraintUpdateResult configureResult = ConstraintUpdateResult.APPLIED;

        @Override public ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec) { calls.add("replace"); return replaceResult; }
        @Override public ConstraintUpdateResult configure(ConstraintKey key, ConstraintConfiguration c) { calls.add("configure"); return configureResult; }
        @Override public ConstraintUpdateResult remove(ConstraintKey key) { return ConstraintUpdateResult.APPLIED; }
        @Override public int removeBody(BodyId bodyId) { return 0; }
        @Override public void removeOwnedBy(ConstraintOwner owner) { }
        @Override public Optional<ConstraintSpec> spec(ConstraintKey key) { return Optional.empty(); }
    }

    @Test
    void genericLimitsAreValidatedReplacedPerAxisAndRemovable() {
        // A lower bound of 1.0 above an upper bound of 0.5 is rejected; equal bounds such as (1.0,
        // 1.0) are accepted below.
        assertThrows(IllegalArgumentException.class, () -> new ConstraintConfiguration.AxisLimit(1.0, 0.5));
        assertThrows(IllegalArgumentException.class, () -> new ConstraintConfiguration.AxisLimit(Double.NaN, 1.0));
        // Two axes are limited, then LINEAR_X is overwritten, so the map keeps two entries with X
        // now at [1, 1].
        ConstraintConfiguration config = ConstraintConfiguration.builder()
                .genericLimit(ConstraintAxis.LINEAR_X, 0.0, 2.0)
                .genericLimit(ConstraintAxis.ANGULAR_X, -1.0, 1.0)
                .build()
                .withGenericLimit(ConstraintAxis.LINEAR_X, 1.0, 1.0);
        assertEquals(new ConstraintConfiguration.AxisLimit(1.0, 1.0), config.genericLimits().get(ConstraintAxis.LINEAR_X));
        assertEquals(2, config.genericLimits().size());
        assertTrue(config.contactsEnabled().isEmpty());
        // Removing an axis that was never limited must return the very same instance, which is
        // checked by identity.
        assertSame(config, config.withoutGenericLimit(ConstraintAxis.LINEAR_Z));
        ConstraintConfiguration stripped = config.withoutGenericLimit(ConstraintAxis.LINEAR_X).withoutGenericLimit(ConstraintAxis.ANGULAR_X);
        assertTrue(stripped.isEmpty());
        // After both limits are stripped the configuration is empty. Setting contacts to false
        // must still make it non-empty, because an explicit value differs from an absent one.
        assertTrue(!stripped.withContactsEnabled(false).isEmpty(), "an explicit false still changes a setting");
    }

    @Test
    void replaceWithConfigurationConfiguresOnlyAfterASuccessfulReplace() {
        ConstraintKey key = RecordingStepContext.key("joint");
        ConstraintConfiguration contacts = ConstraintConfiguration.EMPTY.withContactsEnabled(true);

        ScriptedAccess ok = new ScriptedAccess();
        ok.replaceResult = ConstraintUpdateResult.STORED_DESIRED;
        ok.configureResult = ConstraintUpdateResult.QUEUED;
        // ScriptedAccess ignores the spec, so null is enough here. The combined call returns
        // replace's STORED_DESIRED, not configure's QUEUED.
        assertEquals(ConstraintUpdateResult.STORED_DESIRED, ok.replace(key, null, contacts));
        assertEquals(List.of("replace", "configure"), ok.calls);

        ScriptedAccess empty = new ScriptedAccess();
        assertEquals(ConstraintUpdateResult.APPLIED, empty.replace(key, null, null));
        assertEquals(List.of("replace"), empty.calls, "a null or empty configuration skips configure");

        ScriptedAccess rejected = new ScriptedAccess();
        rejected.replaceResult = ConstraintUpdateResult.INVALID_SPEC;
        // A rejected replace returns its own result, and configure is never reached.
        assertEquals(ConstraintUpdateResult.INVALID_SPEC, rejected.replace(key, null, contacts));
        assertEquals(List.of("replace"), rejected.calls);

        ScriptedAccess failing = new ScriptedAccess();
        failing.configureResult = ConstraintUpdateResult.NOT_ACTIVE;
        // replace succeeds with APPLIED but configure fails, and the test expects configure's
        // failure to come back.
        assertEquals(ConstraintUpdateResult.NOT_ACTIVE, failing.replace(key, null, contacts));

        // The shared EMPTY access refuses with INVALID_PHASE and reports no key as active.
        assertEquals(ConstraintUpdateResult.INVALID_PHASE, ConstraintAccess.EMPTY.replace(key, null, contacts));
        assertEquals(false, ConstraintAccess.EMPTY.isActive(key));
    }
}
