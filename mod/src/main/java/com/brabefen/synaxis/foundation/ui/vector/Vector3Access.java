/*
 * Adapts two vector types to one component view, so generic code can read x, y and z from a value
 * and build a new value of the same type without depending on either class. Each constant reads
 * the public fields directly, and create allocates a fresh vector on every call.
 */
package com.brabefen.synaxis.foundation.ui.vector;

import net.minecraft.world.phys.Vec3;

public interface Vector3Access<T> {

    double x(T value);

    double y(T value);

    double z(T value);

    T create(double x, double y, double z);

    Vector3Access<org.joml.Vector3d> JOML_VECTOR3D = new Vector3Access<>() {
        @Override
        public double x(org.joml.Vector3d value) {
            return value.x;
        }

        @Override
        public double y(org.joml.Vector3d value) {
            return value.y;
        }

        @Override
        public double z(org.joml.Vector3d value) {
            return value.z;
        }

        @Override
        public org.joml.Vector3d create(double x, double y, double z) {
            return new org.joml.Vector3d(x, y, z);
        }
    };

    Vector3Access<Vec3> MINECRAFT_VEC3 = new Vector3Access<>() {
        @Override
        public double x(Vec3 value) {
            return value.x;
        }

        @Override
        public double y(Vec3 value) {
            return value.y;
        }

        @Override
        public double z(Vec3 value) {
            return value.z;
        }

        @Override
        public Vec3 create(double x, double y, double z) {
            return new Vec3(x, y, z);
        }
    };
}
