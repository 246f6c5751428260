// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.PoseStack, a plain replacement written from this program's callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of model transforms; each entry holds a position matrix and a normal matrix. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    public void popPose() {
        // Popping the base entry throws in this stub; Blaze3D removes it without a check.
        if (poses.size() <= 1) {
            throw new IllegalStateException("PoseStack underflow");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public boolean clear() {
        return poses.size() == 1;
    }

    public void setIdentity() {
        Pose pose = last();
        pose.pose.identity();
        pose.normal.identity();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = last();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                pose.normal.scale(-1.0F);
            }
            return;
        }
        // Non-uniform scale: the normal matrix takes plain inverse factors, while Blaze3D also
        // multiplies them by the inverse cube root of their product, so normal lengths differ
        // here.
        pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void mulPose(Quaternionf rotation) {
        Pose pose = last();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        Pose pose = last();
        pose.pose.rotateAround(rotation, x, y, z);
        pose.normal.rotate(rotation);
    }

    public void mulPose(Matrix4f matrix) {
        Pose pose = last();
        pose.pose.mul(matrix);
        pose.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    /** One entry of the stack. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
