// Stand-in for Minecraft (Blaze3D): com.mojang.blaze3d.systems.RenderSystem, a plain placeholder written from this program's callers.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
