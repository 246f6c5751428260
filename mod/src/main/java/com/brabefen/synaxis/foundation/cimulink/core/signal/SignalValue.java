/*
 * Immutable values, one record per SignalKind, in a sealed hierarchy so that pattern switches over
 * it, like those in SignalReader, can be exhaustive. The constructors that take JOML read-only
 * views copy the components and treat null as a zero vector or an identity quaternion. Pose and
 * Twist replace null parts in the same way, and Bundle keeps an unmodifiable copy of its map. A
 * value carries only its kind; whether a bundle's contents fit a port is decided by
 * SignalType.accepts.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import java.util.Map;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public sealed interface SignalValue permits
        SignalValue.Real,
        SignalValue.Bool,
        SignalValue.Vec3,
        SignalValue.Quaternion,
        SignalValue.Pose,
        SignalValue.Twist,
        SignalValue.Bundle {

    SignalKind kind();

    record Real(double value) implements SignalValue {
        @Override
        public SignalKind kind() {
            return SignalKind.REAL;
        }
    }

    record Bool(boolean value) implements SignalValue {
        @Override
        public SignalKind kind() {
            return SignalKind.BOOLEAN;
        }
    }

    record Vec3(double x, double y, double z) implements SignalValue {
        /**
         * A null vector becomes (0, 0, 0), which is what SignalWriter.vec3 writes for a null
         * argument.
         */
        public Vec3(Vector3dc value) {
            this(value == null ? 0.0 : value.x(), value == null ? 0.0 : value.y(), value == null ? 0.0 : value.z());
        }

        @Override
        public SignalKind kind() {
            return SignalKind.VEC3;
        }

        /**
         * Always allocates a new vector, whereas into can reuse one.
         */
        public Vector3d toVector3d() {
            return new Vector3d(x, y, z);
        }

        /**
         * Writes into dest and returns it, allocating only when dest is null.
         */
        public Vector3d into(Vector3d dest) {
            return (dest == null ? new Vector3d() : dest).set(x, y, z);
        }
    }

    record Quaternion(double x, double y, double z, double w) implements SignalValue {
        /**
         * A null quaternion becomes the identity (0, 0, 0, 1) rather than all zeros, the same as
         * SignalType's default.
         */
        public Quaternion(Quaterniondc value) {
            this(
                    value == null ? 0.0 : value.x(),
                    value == null ? 0.0 : value.y(),
                    value == null ? 0.0 : value.z(),
                    value == null ? 1.0 : value.w()
            );
        }

        @Override
        public SignalKind kind() {
            return SignalKind.QUATERNION;
        }

        public Quaterniond toQuaterniond() {
            return new Quaterniond(x, y, z, w);
        }

        public Quaterniond into(Quaterniond dest) {
            return (dest == null ? new Quaterniond() : dest).set(x, y, z, w);
        }
    }

    record Pose(Vec3 position, Quaternion orientation) implements SignalValue {
        /**
         * Missing parts become the origin and the identity rotation, so a Pose never holds null
         * components.
         */
        public Pose {
            position = position == null ? new Vec3(0.0, 0.0, 0.0) : position;
            orientation = orientation == null ? new Quaternion(0.0, 0.0, 0.0, 1.0) : orientation;
        }

        @Override
        public SignalKind kind() {
            return SignalKind.POSE;
        }
    }

    record Twist(Vec3 velocity, Vec3 omega) implements SignalValue {
        public Twist {
            // Missing parts become zero vectors, so a Twist never holds null components.
            velocity = velocity == null ? new Vec3(0.0, 0.0, 0.0) : velocity;
            omega = omega == null ? new Vec3(0.0, 0.0, 0.0) : omega;
        }

        @Override
        public SignalKind kind() {
            return SignalKind.TWIST;
        }
    }

    record Bundle(Map<String, SignalValue> fields) implements SignalValue {
        public Bundle {
            // Map.copyOf throws on a null key or value, so a bundle cannot hold a null field,
            // while a null map becomes an empty bundle.
            fields = fields == null ? Map.of() : Map.copyOf(fields);
        }

        @Override
        public SignalKind kind() {
            return SignalKind.BUNDLE;
        }
    }
}
