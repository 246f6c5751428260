// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.vertex.BufferUploader, a plain placeholder written from this program's callers.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
