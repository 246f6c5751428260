// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.VertexFormat, a plain replacement written from this program's callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** A named list of vertex elements; only the names are kept, since nothing is uploaded to a GPU. */
public class VertexFormat {
    private final String name;
    private final List<String> elements;

    public VertexFormat(String name, List<String> elements) {
        this.name = name;
        this.elements = List.copyOf(elements);
    }

    public List<String> getElementAttributeNames() {
        return elements;
    }

    public boolean contains(String element) {
        return elements.contains(element);
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]" + elements;
    }

    /** How consecutive vertices form primitives. */
    public enum Mode {
        LINES(2),
        DEBUG_LINES(2),
        TRIANGLES(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
