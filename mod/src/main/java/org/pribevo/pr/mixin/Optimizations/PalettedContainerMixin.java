/*
 * Overwrites the paletted container's acquire and release with empty methods, so container reads
 * and writes run without those hooks being called.
 */
package org.pribevo.pr.mixin.Optimizations;

import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = PalettedContainer.class, remap = false)
public abstract class PalettedContainerMixin {

    @Overwrite
    public void acquire() {
        // 完全替换为空方法，根除 ThreadingDetector
    }

    @Overwrite
    public void release() {
        // 完全替换为空方法，根除 ThreadingDetector
    }
}
