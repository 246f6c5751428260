/*
 * Resolves a Lua joint intent against the level's anchor registry and produces a physics
 * constraint spec and key. Each of the two frames is looked up by anchor address, and its local
 * position and axes are mapped into model space through that anchor's pose. The axes are then made
 * orthonormal, optionally rolled, and packed as a position plus a quaternion. The joint kind picks
 * a fixed spec, a generic spec with hinge locks, a single-linear-x generic spec, or a generic spec
 * with script-chosen locked axes. Unknown anchors and degenerate axes throw
 * `IllegalArgumentException`.
 */
package com.brabefen.synaxis.foundation.besiege.luajoint;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorPose;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRecord;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistries;
import com.brabefen.synaxis.foundation.besiege.anchor.BesiegeAnchorRegistry;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpecs;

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
    /**
     * Both frames resolve before the owner, so a script with a bad frame and a bad owner reports
     * the frame error first. The key pairs the owner anchor's owner with an id whose path is
     * `luajoint/` plus the sanitized intent name.
     */
    public LuaJointCompiledIntent compile(ServerLevel level, LuaJointIntent intent) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(intent, "intent");
        var registry = BesiegeAnchorRegistries.forLevel(level);
        var frameA = resolveFrame(registry, intent.frameA());
        var frameB = resolveFrame(registry, intent.frameB());
        BesiegeAnchorRecord owner = registry.resolve(intent.owner())
            .orElseThrow(() -> new IllegalArgumentException("Unknown owner anchor " + intent.owner()));
        ConstraintSpec spec = spec(intent, frameA, frameB);
        ConstraintKey key = new ConstraintKey(owner.owner(), Synaxis.id("luajoint/" + sanitizePath(intent.name())));
        return new LuaJointCompiledIntent(intent, key, spec, owner, frameA.anchor(), frameB.anchor());
    }

    /**
     * The returned pose keeps the anchor record, so `spec()` can read which body each frame
     * belongs to.
     */
    private static LuaJointFramePose resolveFrame(BesiegeAnchorRegistry registry, LuaJointFrameIntent intent) {
        BesiegeAnchorRecord record = registry.resolve(intent.address())
            .orElseThrow(() -> new IllegalArgumentException("Unknown anchor " + intent.address()));
        BesiegeAnchorPose pose = record.pose();
        Vector3d position = toModelPosition(pose, intent.localPosition());
        Vector3d x = toModelDirection(pose, intent.localXAxis());
        Vector3d y = toModelDirection(pose, intent.localYAxis());
        // Build an orthonormal right-handed basis with x as the primary axis
        normalize(x, "frame.x");
        // Gram–Schmidt step: the component of y along x is subtracted. If y was parallel to x,
        // almost nothing remains and `normalize` throws.
        orthogonalize(y, x, "frame.y");
        Vector3d z = new Vector3d(x).cross(y);
        normalize(z, "frame.z");
        // Rebuilding y as z × x keeps all three axes perpendicular up to rounding. For example,
        // x=(1,0,0) and y=(1,1,0) give y=(0,1,0) after orthogonalizing, z=(0,0,1), and y=(0,1,0)
        // again.
        y = new Vector3d(z).cross(x);
        normalize(y, "frame.y");
        // Roll turns y and z about x. Magnitudes at or below 1e-12 degrees skip the trigonometry.
        // With x=(1,0,0) and a roll of 90 degrees, y=(0,1,0) becomes (0,0,1) and z=(0,0,1) becomes
        // (0,-1,0).
        if (Math.abs(intent.rollDegrees()) > 1.0e-12) {
            double radians = Math.toRadians(intent.rollDegrees());
            y = rotateAround(y, x, radians);
            z = rotateAround(z, x, radians);
        }
        Quaterniond orientation = frameFromPrimaryAndAlignment(x, y, z);
        return new LuaJointFramePose(intent, record, position, orientation, x, y, z);
    }

    /**
     * FIXED stores the rotation from frame A to frame B as conj(qA)·qB, which is the inverse of qA
     * times qB for unit quaternions, so identical frames give the identity. Every other kind
     * passes both frame orientations on unchanged.
     */
    private static ConstraintSpec spec(LuaJointIntent intent, LuaJointFramePose frameA, LuaJointFramePose frameB) {
        return switch (intent.kind()) {
            case FIXED -> new FixedConstraintSpec(
                frameA.anchor().body(),
                frameB.anchor().body(),
                frameA.localPosition(),
                frameB.localPosition(),
                new Quaterniond(frameA.localOrientation()).conjugate().mul(frameB.localOrientation())
            );
            // HINGE locks all three linear axes plus angular Y and Z, leaving only `ANGULAR_X` out
            // of the locked set.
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
            // GENERIC takes its locked-axis set directly from the script intent.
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

    private static Set<ConstraintAxis> hingeLockedAxes() {
        return EnumSet.of(
            ConstraintAxis.LINEAR_X,
            ConstraintAxis.LINEAR_Y,
            ConstraintAxis.LINEAR_Z,
            ConstraintAxis.ANGULAR_Y,
            ConstraintAxis.ANGULAR_Z
        );
    }

    /**
     * Maps an anchor-local point to model space as the pose origin plus x·X + y·Y + z·Z of the
     * pose axes. For example, local (1,0,2) gives the origin + X + 2Z.
     */
    private static Vector3d toModelPosition(BesiegeAnchorPose pose, Vector3dc local) {
        return new Vector3d(pose.positionModel())
            .fma(local.x(), pose.xModel())
            .fma(local.y(), pose.yModel())
            .fma(local.z(), pose.zModel());
    }

    /**
     * Same combination without the origin, so directions ignore where the anchor sits. The result
     * is not normalized here; `resolveFrame` does that.
     */
    private static Vector3d toModelDirection(BesiegeAnchorPose pose, Vector3dc local) {
        return new Vector3d()
            .fma(local.x(), pose.xModel())
            .fma(local.y(), pose.yModel())
            .fma(local.z(), pose.zModel());
    }

    /**
     * Works in place and assumes `normal` is unit length, which holds because x is normalized
     * before this call.
     */
    private static void orthogonalize(Vector3d vector, Vector3dc normal, String role) {
        vector.fma(-vector.dot(normal), normal);
        normalize(vector, role);
    }

    /**
     * The squared-length threshold of 1e-12 (a length of 1e-6) rejects zero input axes and
     * near-parallel x and y before normalizing would divide by almost zero.
     */
    private static void normalize(Vector3d vector, String role) {
        if (vector.lengthSquared() < 1.0e-12) {
            throw new IllegalArgumentException(role + " must not be zero or parallel to another frame axis");
        }
        vector.normalize();
    }

    /**
     * Rodrigues rotation about a unit axis: v·cos + (axis × v)·sin + axis·(axis·v)(1 − cos).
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
     * Putting x, y and z as columns gives a rotation matrix only because the axes are orthonormal
     * and right-handed, which `setFromNormalized` relies on. The final `normalize` trims rounding
     * error.
     */
    private static Quaterniond frameFromPrimaryAndAlignment(Vector3dc xAxis, Vector3dc yAxis, Vector3dc zAxis) {
        Matrix3d basis = new Matrix3d().setColumn(0, xAxis).setColumn(1, yAxis).setColumn(2, zAxis);
        return new Quaterniond().setFromNormalized(basis).normalize();
    }

    /**
     * Trims and lower-cases the name, then turns every character outside a–z, 0–9, `_`, `-`, `.`
     * and `/` into `_`, and drops leading slashes. For example, ` Left Arm! ` becomes `left_arm_`,
     * while null, blank or `///` become `joint`.
     */
    private static String sanitizePath(String value) {
        String lowered = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lowered.length(); i++) {
            char c = lowered.charAt(i);
            if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == '/') {
                builder.append(c);
            } else {
                builder.append('_');
            }
        }
        String path = builder.toString();
        while (path.startsWith("/")) path = path.substring(1);
        return path.isBlank() ? "joint" : path;
    }
}
