// Stand-in for the mod net.caffeinemc.mods: net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockOcclusionCache, a plain placeholder written from this program's callers.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

public class BlockOcclusionCache {
}
