/*
 * Record describing one weld joint between two physics bodies: its id, mode, per-body anchors,
 * rotations and normals, a contact flag and optional limits. The compact constructor fills
 * defaults and drops the fields the chosen mode does not use, so every instance already follows
 * the mode rules when it is stored or read back.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record WeldConstraintDefinition(
        UUID weldId,
        WeldConstraintMode mode,
        BodyId bodyA,
        BodyId bodyB,
        Vector3dc anchorA,
        Vector3dc anchorB,
        Quaterniondc orientation,
        Quaterniondc frameA,
        Quaterniondc frameB,
        Vector3dc normalA,
        Vector3dc normalB,
        boolean contactsEnabled,
        Optional<WeldAngularLimit> angularLimit,
        Optional<WeldLinearLimit> linearLimit
) {
    /**
     * A null id gets a fresh random UUID and a null mode becomes FIXED, but both bodies must be
     * non-null. Contacts are forced off for FIXED, an angular limit is kept only in HINGE and a
     * linear limit only in SLIDER, and a null Optional becomes empty.
     */
    public WeldConstraintDefinition {
        weldId = weldId == null ? UUID.randomUUID() : weldId;
        mode = mode == null ? WeldConstraintMode.FIXED : mode;
        bodyA = Objects.requireNonNull(bodyA, "bodyA");
        bodyB = Objects.requireNonNull(bodyB, "bodyB");
        anchorA = copy(anchorA);
        anchorB = copy(anchorB);
        orientation = copy(orientation);
        frameA = copy(frameA);
        frameB = copy(frameB);
        normalA = copy(normalA);
        normalB = copy(normalB);
        contactsEnabled = mode == WeldConstraintMode.FIXED ? false : contactsEnabled;
        angularLimit = mode == WeldConstraintMode.HINGE && angularLimit != null ? angularLimit : Optional.empty();
        linearLimit = mode == WeldConstraintMode.SLIDER && linearLimit != null ? linearLimit : Optional.empty();
    }

    private static Vector3d copy(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    /**
     * Null gives the identity rotation; otherwise the copy is normalised, so (0, 0, 0, 2) is
     * stored as (0, 0, 0, 1).
     */
    private static Quaterniond copy(Quaterniondc value) {
        return value == null ? new Quaterniond() : new Quaterniond(value).normalize();
    }
}
