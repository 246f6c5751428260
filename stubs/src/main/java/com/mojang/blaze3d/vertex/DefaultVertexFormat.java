// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.DefaultVertexFormat, a plain placeholder written from this program's callers.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
