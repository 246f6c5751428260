/*
 * Speeds up Create's schematicannon. Each tick, the normal printer step runs once. Then up to 80
 * more steps run while the cannon stays RUNNING and has fuel or a creative crate, with the
 * cooldown zeroed before each step. The shadowed fields give access to the target's cooldown, skip
 * flag and state.
 */
package org.pribevo.pr.mixin.Create;

import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = SchematicannonBlockEntity.class,remap = false)
public class SchematicannonBlockEntityMixin {
    @Shadow private int printerCooldown;
    @Shadow private boolean blockSkipped;
    @Shadow public SchematicannonBlockEntity.State state;

    /**
     * Shadow stub: calls resolve to the target's real tickPrinter.
     */
    @Shadow protected void tickPrinter() {
    }

    @Redirect(
            method = "tick",
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/schematics/cannon/SchematicannonBlockEntity;tickPrinter()V")
    )
    private void redirectTickPrinter(SchematicannonBlockEntity instance) {
        this.tickPrinter();
        // If the first step skipped a block, no extra steps run this tick.
        if (this.blockSkipped) {
            return;
        } else {
            // Print up to 80 extra blocks per tick while running and fueled
            boolean sendUpdate = ((SchematicannonBlockEntity)(Object)this).sendUpdate;
            for(int i = 0; i < 80 && this.state == SchematicannonBlockEntity.State.RUNNING && (((SchematicannonBlockEntity)(Object)this).remainingFuel > 0 || ((SchematicannonBlockEntity)(Object)this).hasCreativeCrate); ++i) {
                this.printerCooldown = 0;
                this.tickPrinter();
                sendUpdate |= ((SchematicannonBlockEntity)(Object)this).sendUpdate;}
            ((SchematicannonBlockEntity)(Object)this).sendUpdate = sendUpdate;
        }
    }
}
