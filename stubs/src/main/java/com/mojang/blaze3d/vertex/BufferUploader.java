// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.BufferUploader, a plain replacement written from this program's callers.
package com.mojang.blaze3d.vertex;

/** Nothing is drawn here: a mesh handed over is counted and closed. */
public class BufferUploader {
    private static long drawnVertices;

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        drawnVertices += mesh.vertexCount();
        mesh.close();
    }

    public static void draw(MeshData mesh) {
        drawWithShader(mesh);
    }

    public static long drawnVertices() {
        return drawnVertices;
    }
}
