// Stand-in for Create's com.simibubi.create.content.kinetics.base.KineticBlockEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity that turns. It holds its rotation speed (rpm, signed), the position of the block
 * that drives it and whether its network is overstressed. No kinetic network is simulated here:
 * speeds change only through setSpeed/setSource.
 */
public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected BlockPos source;
    protected boolean overStressed;
    protected float capacity;
    protected float stress;
    private boolean attached = true;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The speed this entity turns at: 0 while overstressed. */
    public float getSpeed() {
        return overStressed ? 0 : getTheoreticalSpeed();
    }

    /** The speed handed to this entity, regardless of stress. */
    public float getTheoreticalSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        float previous = this.speed;
        this.speed = speed;
        if (previous != speed) {
            onSpeedChanged(previous);
            setChanged();
        }
    }

    /** Speed this entity generates itself (0 for anything that is not a source). */
    public float getGeneratedSpeed() {
        return 0;
    }

    public boolean isSource() {
        return getGeneratedSpeed() != 0;
    }

    public boolean hasSource() {
        return source != null;
    }

    public BlockPos getSource() {
        return source;
    }

    public void setSource(BlockPos source) {
        this.source = source == null ? null : source.immutable();
        setChanged();
    }

    /** Loses its driver: the speed drops to 0. */
    public void removeSource() {
        this.source = null;
        setSpeed(0);
    }

    public boolean isOverStressed() {
        return overStressed;
    }

    public void setOverStressed(boolean overStressed) {
        this.overStressed = overStressed;
    }

    public void updateStressAndCapacity(float stress, float capacity) {
        this.stress = stress;
        this.capacity = capacity;
        setOverStressed(capacity < stress);
    }

    protected void onSpeedChanged(float previousSpeed) {
    }

    /** Joins the kinetic network again (here: marks this entity attached and sends its state). */
    public void attachKinetics() {
        attached = true;
        sendData();
    }

    /** Leaves the kinetic network (here: marks this entity detached). */
    public void detachKinetics() {
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putFloat("Speed", speed);
        if (source != null) {
            tag.putInt("SourceX", source.getX());
            tag.putInt("SourceY", source.getY());
            tag.putInt("SourceZ", source.getZ());
        }
        tag.putBoolean("Overstressed", overStressed);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        float previousSpeed = speed;
        speed = tag.getFloat("Speed");
        source = tag.contains("SourceX") ? new BlockPos(tag.getInt("SourceX"), tag.getInt("SourceY"), tag.getInt("SourceZ")) : null;
        overStressed = tag.getBoolean("Overstressed");
        super.read(tag, registries, clientPacket);
        // A loaded speed is applied like a set one, so what follows the speed (a gauge's dial) follows it.
        if (previousSpeed != speed) {
            onSpeedChanged(previousSpeed);
        }
    }
}
