/*
 * Changes ChunkMap's chunk-unload processing by replacing each int literal 200 inside
 * processUnloads with 96.
 */
package org.pribevo.pr.mixin.Optimizations.ChunkSave;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(value = ChunkMap.class, remap = false, priority = 2001)
public abstract class ChunkMapMixin {
    /**
     * require = 0 lets loading continue without error if no 200 literal is found. The incoming
     * value is ignored.
     */
    @ModifyConstant(method = "processUnloads", constant = @Constant(intValue = 200), remap = false, require = 0)
    private int modifyUnloadBatchSize(int original) {
        return 96;
    }
}
