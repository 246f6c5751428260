/*
 * Exposes ClientLevel's levelRenderer field: cast a ClientLevel to this interface and call the
 * getter.
 */
package org.pribevo.pr.mixin.Accessors;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientLevel.class)
public interface ClientLevelAccessor {
    @Accessor("levelRenderer")
    public LevelRenderer c6c$getLevelRenderer();
}
