/*
 * Exposes Entity's private crystal sound tick field through a Mixin accessor interface, so code
 * can cast any Entity to it to read or overwrite the field.
 */
package org.pribevo.pr.mixin.Accessors;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Entity.class)
public interface EntityAccessor {
    /**
     * Read and write access to Entity's private lastCrystalSoundPlayTick field.
     */
    @Accessor("lastCrystalSoundPlayTick")
    public int getLastCrystalSoundPlayTick();
    /**
     * Mixin generates the body as a plain field assignment, so whatever tick value the caller
     * passes is stored as is.
     */
    @Accessor("lastCrystalSoundPlayTick")
    public void setLastCrystalSoundPlayTick(int tick);
}
