/*
 * Exposes ChunkMap's saveChunkIfNeeded as an invoker, so code can cast a ChunkMap to this
 * interface and call it for one ChunkHolder.
 */
package org.pribevo.pr.mixin.Optimizations.ChunkSave;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(value = ChunkMap.class, remap = false)
public interface ChunkMapAccessor {
    @Invoker("saveChunkIfNeeded")
    boolean invokeSaveChunkIfNeeded(ChunkHolder holder);
}
