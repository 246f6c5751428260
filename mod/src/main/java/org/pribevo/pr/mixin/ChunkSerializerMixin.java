/*
 * Cancels ChunkSerializer.logErrors at its head so its body never runs. The messages it would
 * write for a chunk position, data version and message are suppressed.
 */
package org.pribevo.pr.mixin;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ChunkSerializer.class,remap = false)
public class ChunkSerializerMixin {
    @Inject(method = "logErrors",at = @At("HEAD"),cancellable = true)
    private static void onLogErrors(ChunkPos chunkPos, int chunkVersion, String message, CallbackInfo ci){
        ci.cancel();
    }
}
