/*
 * Gives each Create contraption entity its own removal status, starting at ALIVE and read or set
 * through the IRemovable interface. It also wraps every level callback the entity receives in a
 * ContraptionInClientLevel that holds the entity. The renderer mixin reads and advances this
 * status, so this field is state shared between the two mixins.
 */
package org.pribevo.pr.mixin.Create.ContraptionFix;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;

import org.pribevo.pr.Content.Compact.Create.ContraptionFix.ClientContraptionStatus;
import org.pribevo.pr.Content.Compact.Create.ContraptionFix.ContraptionInClientLevel;
import org.pribevo.pr.Content.Compact.Create.ContraptionFix.IRemovable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = AbstractContraptionEntity.class, remap = false)
public abstract class AbstractContraptionEntityMixin extends Entity implements IRemovable {
    @Unique
    ClientContraptionStatus c6c$removalType = ClientContraptionStatus.ALIVE;

    public AbstractContraptionEntityMixin(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }
    @Override
    public void c6c$setMarkedForRemoval(ClientContraptionStatus type) {
        c6c$removalType = type;
    }

    @Override
    public ClientContraptionStatus c6c$getMarkedForRemoval() {
        return c6c$removalType;
    }

    /**
     * Overrides Entity.setLevelCallback, so any callback handed to a contraption passes through
     * the wrapper before reaching Entity's own field. The cast through Object is needed because
     * the mixin class is not statically an AbstractContraptionEntity.
     */
    @Override
    public void setLevelCallback(EntityInLevelCallback levelCallback) {
        EntityInLevelCallback contraptionLevel = new ContraptionInClientLevel(levelCallback, (AbstractContraptionEntity) (Object) this);
        super.setLevelCallback(contraptionLevel);
    }
}
