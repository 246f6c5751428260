// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.BufferBuilder, a plain replacement written from this program's callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/** Collects vertices in memory; build() hands them out as MeshData, or null when none was written. */
public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<Vertex> vertices = new ArrayList<>();
    private Vertex current;
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    private Vertex current() {
        if (current == null) {
            throw new IllegalStateException("No vertex started; call addVertex first");
        }
        return current;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building");
        }
        // A new vertex starts without checking that the previous one set every element its format
        // needs; Blaze3D throws there, while this stub keeps defaults (color -1, opaque white).
        current = new Vertex(x, y, z);
        vertices.add(current);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // Each element is stored whatever the format lists; Blaze3D skips an element its format
        // lacks.
        current().color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        current().u = u;
        current().v = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        current().overlay = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        current().light = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        Vertex vertex = current();
        vertex.normalX = x;
        vertex.normalY = y;
        vertex.normalZ = z;
        return this;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public VertexFormat format() {
        return format;
    }

    /** Ends building; null when no vertex was written. */
    public MeshData build() {
        building = false;
        current = null;
        if (vertices.isEmpty()) {
            return null;
        }
        return new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }

    /** One stored vertex. */
    public static final class Vertex {
        public final float x;
        public final float y;
        public final float z;
        public int color = -1;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public float normalX;
        public float normalY;
        public float normalZ;

        Vertex(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
