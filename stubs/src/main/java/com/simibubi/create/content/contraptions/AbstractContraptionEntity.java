// Stand-in for Create's com.simibubi.create.content.contraptions.AbstractContraptionEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/**
 * An entity carrying a contraption's blocks. Disassembling puts the blocks back and removes the
 * entity. A client's copy gets the contraption with the spawn data.
 */
public abstract class AbstractContraptionEntity extends Entity implements IEntityWithComplexSpawn {
    protected Contraption contraption;
    private boolean disassembled;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Shared entity type settings: a small box. */
    public static EntityType.Builder<?> build(EntityType.Builder<?> builder) {
        return builder.sized(1, 1);
    }

    public Contraption getContraption() {
        return contraption;
    }

    protected void setContraption(Contraption contraption) {
        this.contraption = contraption;
        if (contraption != null) {
            contraption.onEntityCreated(this);
        }
    }

    @Override
    public void writeSpawnData(RegistryFriendlyByteBuf buffer) {
        CompoundTag compound = new CompoundTag();
        writeAdditional(compound);
        buffer.writeNbt(compound);
    }

    @Override
    public void readSpawnData(RegistryFriendlyByteBuf additionalData) {
        readAdditional(additionalData.readNbt());
    }

    protected void writeAdditional(CompoundTag compound) {
        compound.put("Contraption", contraption.writeNBT());
    }

    protected void readAdditional(CompoundTag compound) {
        setContraption(Contraption.fromNBT(level(), compound.getCompound("Contraption")));
    }

    /** Alive, or removed on a client whose removal has not been processed yet. */
    public boolean isAliveOrStale() {
        return isAlive() || level().isClientSide();
    }

    /** Puts the blocks back at this entity's block position (server side) and removes the entity. */
    public void disassemble() {
        if (disassembled || !isAlive()) {
            return;
        }
        disassembled = true;
        if (contraption != null && !level().isClientSide()) {
            contraption.addBlocksToWorld(level(), getDisassemblyAnchor());
        }
        discard();
    }

    protected BlockPos getDisassemblyAnchor() {
        return blockPosition();
    }

    /** Client side: turns the pose stack into the contraption's own frame; nothing is turned here. */
    public void applyLocalTransforms(PoseStack poseStack, float partialTicks) {
    }
}
