// Stand-in for Minecraft: net.minecraft.client.renderer.culling.Frustum, a plain placeholder written from this program's callers.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
