// Stand-in for Minecraft: net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider, a plain placeholder written from this program's callers.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
}
