// Stand-in for Create's com.simibubi.create.content.fluids.spout.SpoutBlockEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.fluids.spout;

import com.simibubi.create.api.behaviour.spouting.BlockSpoutingBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The spout, which pours fluid onto the block below it. It holds a tank of one fluid (saved as
 * Tank: {fluid: id, amount: mB}, at most CAPACITY); on each server tick with fluid in it, it offers
 * the fluid to the registered spouting behaviours, in order, and the first that would use some
 * (and no more than the tank holds) fills the block and has what it used drained.
 */
public class SpoutBlockEntity extends SmartBlockEntity {
    public static final int CAPACITY = 1000;

    private FluidStack tank = FluidStack.EMPTY;

    public SpoutBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide() || tank.isEmpty()) {
            return;
        }
        BlockPos below = worldPosition.below();
        for (BlockSpoutingBehaviour behaviour : List.copyOf(BlockSpoutingBehaviour.REGISTERED.values())) {
            int wanted = behaviour.fillBlock(level, below, this, tank.copy(), true);
            if (wanted > 0 && wanted <= tank.getAmount()) {
                int used = behaviour.fillBlock(level, below, this, tank.copy(), false);
                tank = tank.copyWithAmount(tank.getAmount() - Math.max(0, Math.min(used, tank.getAmount())));
                setChanged();
                sendData();
                return;
            }
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (!tank.isEmpty()) {
            CompoundTag fluid = new CompoundTag();
            fluid.putString("fluid", BuiltInRegistries.FLUID.getKey(tank.getFluid()).toString());
            fluid.putInt("amount", tank.getAmount());
            tag.put("Tank", fluid);
        }
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        CompoundTag fluid = tag.getCompound("Tank");
        ResourceLocation id = ResourceLocation.tryParse(fluid.getString("fluid"));
        Fluid kind = id == null ? null : BuiltInRegistries.FLUID.get(id);
        tank = kind == null ? FluidStack.EMPTY : new FluidStack(kind, Math.min(fluid.getInt("amount"), CAPACITY));
        super.read(tag, registries, clientPacket);
    }
}
