// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.VertexConsumer, a plain replacement written from this program's callers.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Receives vertices one element at a time: a position first, then its colour, uv, overlay, light and normal. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector4f p = pose.transform(new Vector4f(x, y, z, 1.0F));
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, Vector3f position) {
        return addVertex(pose, position.x(), position.y(), position.z());
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** Colour packed as 0xAARRGGBB. */
    default VertexConsumer setColor(int argb) {
        return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    default VertexConsumer setWhiteAlpha(int alpha) {
        return setColor(255, 255, 255, alpha);
    }

    /** Packed overlay coordinates: u in the low 16 bits, v in the high 16 bits. */
    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, (packedOverlay >> 16) & 0xFFFF);
    }

    /** Packed light: block light in the low 16 bits, sky light in the high 16 bits. */
    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(new Vector3f(x, y, z));
        return setNormal(n.x(), n.y(), n.z());
    }

    default void addVertex(float x, float y, float z, int color, float u, float v, int packedOverlay, int packedLight,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(packedOverlay);
        setLight(packedLight);
        setNormal(normalX, normalY, normalZ);
    }
}
