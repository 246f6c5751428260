// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.MeshData, a plain replacement written from this program's callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The finished vertices of one BufferBuilder, held in memory until drawn and closed. */
public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<BufferBuilder.Vertex> vertices;
    private boolean closed;

    public MeshData(VertexFormat format, VertexFormat.Mode mode, List<BufferBuilder.Vertex> vertices) {
        this.format = format;
        this.mode = mode;
        this.vertices = List.copyOf(vertices);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public List<BufferBuilder.Vertex> vertices() {
        return vertices;
    }

    public int vertexCount() {
        return vertices.size();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
