// Stand-in for Create's com.simibubi.create.foundation.blockEntity.SmartBlockEntity: a plain replacement written from this program's callers.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block entity made of behaviours. The first tick in a level initializes it; every tick ticks
 * each behaviour and, every lazyTickRate ticks, runs lazyTick. Saving and loading go through
 * write/read, which also save and load the behaviours.
 */
public abstract class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private boolean firstNbtRead = true;
    protected int lazyTickRate;
    protected int lazyTickCounter;
    private boolean chunkUnloaded;
    private boolean virtualMode;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        setLazyTickRate(10);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        for (BlockEntityBehaviour behaviour : list) {
            behaviours.put(behaviour.getType(), behaviour);
        }
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    /** Adds a behaviour after construction (initialized at once if this entity already is). */
    public void attachBehaviourLate(BlockEntityBehaviour behaviour) {
        behaviours.put(behaviour.getType(), behaviour);
        if (initialized) {
            behaviour.initialize();
        }
    }

    public void removeBehaviour(BehaviourType<?> type) {
        BlockEntityBehaviour behaviour = behaviours.remove(type);
        if (behaviour != null) {
            behaviour.unload();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    public Collection<BlockEntityBehaviour> getAllBehaviours() {
        return Collections.unmodifiableCollection(behaviours.values());
    }

    public void initialize() {
        if (firstNbtRead) {
            firstNbtRead = false;
        }
        for (BlockEntityBehaviour behaviour : new ArrayList<>(behaviours.values())) {
            behaviour.initialize();
        }
        lazyTick();
    }

    public void tick() {
        if (!initialized && hasLevel()) {
            initialize();
            initialized = true;
        }
        if (lazyTickCounter-- <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
        for (BlockEntityBehaviour behaviour : new ArrayList<>(behaviours.values())) {
            behaviour.tick();
        }
    }

    public void lazyTick() {
    }

    public void setLazyTickRate(int slowTickRate) {
        this.lazyTickRate = slowTickRate;
        this.lazyTickCounter = slowTickRate;
    }

    public boolean isInitialized() {
        return initialized;
    }

    // ---- saving ----------------------------------------------------------------------------

    /** Writes this entity's data; clientPacket is true for data sent to clients. */
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        for (BlockEntityBehaviour behaviour : behaviours.values()) {
            behaviour.write(tag, registries, clientPacket);
        }
    }

    /** Writes only data safe to copy into blueprints. */
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        for (BlockEntityBehaviour behaviour : behaviours.values()) {
            if (behaviour.isSafeNBT()) {
                behaviour.writeSafe(tag, registries);
            }
        }
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (firstNbtRead) {
            firstNbtRead = false;
        }
        for (BlockEntityBehaviour behaviour : behaviours.values()) {
            behaviour.read(tag, registries, clientPacket);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    /** Marks the entity changed and sends its client data to watching clients. */
    public void sendData() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2 | 4 | 16);
        }
    }

    public void notifyUpdate() {
        setChanged();
        sendData();
    }

    /** True while this entity is still the one at its position and the player is within 8 blocks of it. */
    public boolean canPlayerUse(Player player) {
        if (level == null || level.getBlockEntity(worldPosition) != this || player == null) {
            return false;
        }
        return player.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 64.0D;
    }

    // ---- life cycle ------------------------------------------------------------------------

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        chunkUnloaded = true;
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (!chunkUnloaded) {
            remove();
        }
        invalidate();
    }

    /** The entity stops being valid (unloaded or removed). */
    public void invalidate() {
        for (BlockEntityBehaviour behaviour : new ArrayList<>(behaviours.values())) {
            behaviour.unload();
        }
    }

    /** The block was removed from the level (not just unloaded). */
    public void remove() {
    }

    /** The block was broken: behaviours get to drop or clean up. */
    public void destroy() {
        for (BlockEntityBehaviour behaviour : new ArrayList<>(behaviours.values())) {
            behaviour.destroy();
        }
    }

    public boolean isChunkUnloaded() {
        return chunkUnloaded;
    }

    public void markVirtual() {
        virtualMode = true;
    }

    public boolean isVirtual() {
        return virtualMode;
    }
}
