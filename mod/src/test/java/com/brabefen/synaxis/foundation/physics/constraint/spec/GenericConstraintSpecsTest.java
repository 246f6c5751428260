/*
 * Checks the GenericConstraintSpecs factories. A single free axis must leave every other axis
 * locked, matching the slider and hinge sets. A null anchor defaults to the origin. A linear
 * factory given an angular axis, or an angular factory given null, must throw, and the locked set
 * cannot be modified. A second test expects NoContactConstraintSpec, unlike the fixed and generic
 * specs, to stay out of the body graph.
 */
package com.brabefen.synaxis.foundation.physics.constraint.spec;

import static com.brabefen.synaxis.foundation.physics.RecordingStepContext.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

import java.util.EnumSet;
import java.util.Set;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class GenericConstraintSpecsTest {
    @Test
    void singleAxisSpecsLockEveryOtherAxisAndMatchTheSliderAndHingeSets() {
        // The third argument is null, which the anchorA check below expects to read back as the
        // origin.
        GenericConstraintSpec slider = GenericConstraintSpecs.singleLinearX(id(1), id(2), null, new Vector3d(0, 1, 0), null, new Quaterniond());
        assertEquals(GenericConstraintSpecs.sliderLockedAxes(), slider.lockedAxes());
        GenericConstraintSpec hinge = GenericConstraintSpecs.singleAngularX(id(1), id(2), null, null, null, null);
        assertEquals(GenericConstraintSpecs.hingeLockedAxes(), hinge.lockedAxes());
        GenericConstraintSpec yHinge = GenericConstraintSpecs.singleAngularAxis(id(1), id(2), null, null, null, null, ConstraintAxis.ANGULAR_Y);
        // complementOf gives every ConstraintAxis except ANGULAR_Y, so that axis is the only free
        // one.
        assertEquals(EnumSet.complementOf(EnumSet.of(ConstraintAxis.ANGULAR_Y)), yHinge.lockedAxes());
        assertEquals(new Vector3d(), slider.anchorA(), "a null anchor becomes the origin");

        assertThrows(IllegalArgumentException.class,
                () -> GenericConstraintSpecs.singleLinearAxis(id(1), id(2), null, null, null, null, ConstraintAxis.ANGULAR_X));
        assertThrows(IllegalArgumentException.class,
                () -> GenericConstraintSpecs.singleAngularAxis(id(1), id(2), null, null, null, null, null));
        // The returned set is read-only: add must throw instead of altering the spec.
        assertThrows(UnsupportedOperationException.class, () -> slider.lockedAxes().add(ConstraintAxis.LINEAR_X));
    }

    @Test
    void onlyNoContactSpecsStayOutOfTheBodyGraph() {
        Vector3d zero = new Vector3d();
        assertFalse(new NoContactConstraintSpec(id(1), id(2), zero, zero, null).participatesInGraph());
        assertTrue(new FixedConstraintSpec(id(1), id(2), zero, zero, null).participatesInGraph());
        // A generic spec with an empty locked set still counts as a graph participant.
        assertTrue(new GenericConstraintSpec(id(1), id(2), null, null, null, null, Set.of()).participatesInGraph());
    }
}
