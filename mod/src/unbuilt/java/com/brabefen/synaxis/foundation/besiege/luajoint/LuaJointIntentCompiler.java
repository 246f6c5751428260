/*
 * Turns a script's joint intent into a constraint spec and key using the level's anchor registry.
 * Each frame is looked up by address, and its local position and axes are mapped through the
 * anchor pose into the pose's model space. The axes are then rebuilt as an orthonormal
 * right-handed basis, optionally rolled about X, and stored as a quaternion. The joint kind
 * decides how the two frames feed a fixed or generic spec. The key pairs the owner anchor's owner
 * with a sanitized luajoint/ path.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorPose;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistries;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistry;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.GenericConstraintSpecs;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class LuaJointIntentCompiler {

    public LuaJointCompiledIntent compile(ServerLevel level, LuaJointIntent intent) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(intent, "intent");
        BesiegeAnchorRegistry registry = BesiegeAnchorRegistries.forLevel(level);
        // Frames are resolved before the owner, so an unknown frame anchor is reported ahead of an
        // unknown owner; each failure is an IllegalArgumentException that the installer turns into
        // a message.
        LuaJointFramePose frameA = resolveFrame(registry, intent.frameA());
        LuaJointFramePose frameB = resolveFrame(registry, intent.frameB());
        BesiegeAnchorRecord owner = registry.resolve(intent.owner())
                .orElseThrow(() -> new IllegalArgumentException("Unknown owner anchor " + intent.owner()));
        ConstraintSpec spec = spec(intent, frameA, frameB);
        ConstraintKey key = new ConstraintKey(owner.owner(), Synaxis.id("luajoint/" + sanitizePath(intent.name())));
        return new LuaJointCompiledIntent(intent, key, spec, owner, frameA.anchor(), frameB.anchor());
    }

    private static LuaJointFramePose resolveFrame(BesiegeAnchorRegistry registry, LuaJointFrameIntent intent) {
        BesiegeAnchorRecord record = registry.resolve(intent.address())
                .orElseThrow(() -> new IllegalArgumentException("Unknown anchor " + intent.address()));
        BesiegeAnchorPose pose = record.pose();
        // Position is the pose origin plus the local components along the pose axes: origin
        // (2,0,0), Y axis (0,0,1) and local (0,1,0) give (2,0,1).
        Vector3d position = toModelPosition(pose, intent.localPosition());
        Vector3d x = toModelDirection(pose, intent.localXAxis());
        Vector3d y = toModelDirection(pose, intent.localYAxis());
        // Gram-Schmidt: x is normalized, y loses its x component, z = x × y, and y is rebuilt as z
        // × x. For x (2,0,0) and y (1,1,0), x becomes (1,0,0), y becomes (0,1,0) and z becomes
        // (0,0,1). A zero x, or a y parallel to x, throws.
        normalize(x, "frame.x");
        orthogonalize(y, x, "frame.y");
        Vector3d z = new Vector3d(x).cross(y);
        normalize(z, "frame.z");
        y = new Vector3d(z).cross(x);
        normalize(y, "frame.y");
        // Roll turns y and z about x. With x (1,0,0), a 90° roll turns y (0,1,0) into (0,0,1) and
        // z (0,0,1) into (0,-1,0).
        if (Math.abs(intent.rollDegrees()) > 1e-12) {
            double radians = Math.toRadians(intent.rollDegrees());
            y = rotateAround(y, x, radians);
            z = rotateAround(z, x, radians);
        }
        Quaterniond orientation = frameFromPrimaryAndAlignment(x, y, z);
        return new LuaJointFramePose(intent, record, position, orientation, x, y, z);
    }

    private static ConstraintSpec spec(LuaJointIntent intent, LuaJointFramePose frameA, LuaJointFramePose frameB) {
        return switch (intent.kind()) {
            // The fixed spec takes the relative rotation conj(qA)·qB, which is frame B's
            // orientation expressed in frame A, instead of both orientations.
            case FIXED -> new FixedConstraintSpec(
                    frameA.anchor().body(),
                    frameB.anchor().body(),
                    frameA.localPosition(),
                    frameB.localPosition(),
                    new Quaterniond(frameA.localOrientation()).conjugate().mul(frameB.localOrientation())
            );
            // Hinge ignores the script's locked set and uses hingeLockedAxes; only GENERIC passes
            // the script's lockedAxes through.
            case HINGE -> new GenericConstraintSpec(
                    frameA.anchor().body(),
                    frameB.anchor().body(),
                    frameA.localPosition(),
                    frameB.localPosition(),
                    frameA.localOrientation(),
                    frameB.localOrientation(),
                    hingeLockedAxes()
            );
            case SLIDER -> GenericConstraintSpecs.singleLinearX(
                    frameA.anchor().body(),
                    frameB.anchor().body(),
                    frameA.localPosition(),
                    frameB.localPosition(),
                    frameA.localOrientation(),
                    frameB.localOrientation()
            );
            case GENERIC -> new GenericConstraintSpec(
                    frameA.anchor().body(),
                    frameB.anchor().body(),
                    frameA.localPosition(),
                    frameB.localPosition(),
                    frameA.localOrientation(),
                    frameB.localOrientation(),
                    intent.lockedAxes()
            );
        };
    }

    /**
     * Locks all three linear axes plus angular Y and Z; ANGULAR_X, rotation about the frame X
     * axis, is left out of the set.
     */
    private static Set<ConstraintAxis> hingeLockedAxes() {
        return EnumSet.of(
                ConstraintAxis.LINEAR_X,
                ConstraintAxis.LINEAR_Y,
                ConstraintAxis.LINEAR_Z,
                ConstraintAxis.ANGULAR_Y,
                ConstraintAxis.ANGULAR_Z
        );
    }

    private static Vector3d toModelPosition(BesiegeAnchorPose pose, Vector3dc local) {
        return new Vector3d(pose.positionModel())
                .fma(local.x(), pose.xModel())
                .fma(local.y(), pose.yModel())
                .fma(local.z(), pose.zModel());
    }

    /**
     * Like toModelPosition but without the origin, so only the direction is mapped.
     */
    private static Vector3d toModelDirection(BesiegeAnchorPose pose, Vector3dc local) {
        return new Vector3d()
                .fma(local.x(), pose.xModel())
                .fma(local.y(), pose.yModel())
                .fma(local.z(), pose.zModel());
    }

    private static void orthogonalize(Vector3d vector, Vector3dc normal, String role) {
        vector.fma(-vector.dot(normal), normal);
        normalize(vector, role);
    }

    private static void normalize(Vector3d vector, String role) {
        if (vector.lengthSquared() < 1e-12) {
            throw new IllegalArgumentException(role + " must not be zero or parallel to another frame axis");
        }
        vector.normalize();
    }

    /**
     * Rodrigues' rotation: v·cos + (axis × v)·sin + axis·(axis·v)(1−cos). It assumes a unit axis,
     * and x is normalized before this is called.
     */
    private static Vector3d rotateAround(Vector3dc vector, Vector3dc axis, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dot = axis.dot(vector);
        Vector3d cross = new Vector3d(axis).cross(vector);
        return new Vector3d(vector)
                .mul(cos)
                .fma(sin, cross)
                .fma(dot * (1.0 - cos), axis);
    }

    /**
     * The axes become the columns of a rotation matrix. setFromNormalized expects an orthonormal
     * basis, which resolveFrame provides, and the final normalize removes rounding drift.
     */
    private static Quaterniond frameFromPrimaryAndAlignment(Vector3dc xAxis, Vector3dc yAxis, Vector3dc zAxis) {
        Matrix3d basis = new Matrix3d()
                .setColumn(0, xAxis)
                .setColumn(1, yAxis)
                .setColumn(2, zAxis);
        return new Quaterniond().setFromNormalized(basis).normalize();
    }

    /**
     * Lowercases, replaces any character outside a–z, 0–9, _, -, . and / with '_', and strips
     * leading slashes. "Arm A" becomes arm_a, and a result that ends up blank, such as "/",
     * becomes joint.
     */
    private static String sanitizePath(String value) {
        String lowered = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < lowered.length(); index++) {
            char c = lowered.charAt(index);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == '/') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        String path = builder.toString();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path.isBlank() ? "joint" : path;
    }
}
