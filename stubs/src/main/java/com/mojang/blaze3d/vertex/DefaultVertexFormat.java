// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.DefaultVertexFormat, a plain replacement written from this program's callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", List.of("Position", "Color"));
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity",
            List.of("Position", "Color", "UV0", "UV1", "UV2", "Normal"));

    private DefaultVertexFormat() {
    }
}
