// Stand-in for Create's com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.schematics.cannon;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The schematicannon. While RUNNING it runs the printer once per tick when its cooldown is over;
 * each printed block uses one unit of fuel (none with a creative crate). No schematic is printed
 * here: the printer only counts down.
 */
public class SchematicannonBlockEntity extends SmartBlockEntity {
    public enum State {
        STOPPED, PAUSED, RUNNING
    }

    public State state = State.STOPPED;
    public boolean sendUpdate;
    public int remainingFuel;
    public boolean hasCreativeCrate;
    private int printerCooldown;
    private boolean blockSkipped;

    public SchematicannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (state == State.RUNNING) {
            tickPrinter();
        }
        if (sendUpdate) {
            sendUpdate = false;
            sendData();
        }
    }

    protected void tickPrinter() {
        blockSkipped = false;
        if (printerCooldown > 0) {
            printerCooldown--;
            return;
        }
        if (!hasCreativeCrate) {
            if (remainingFuel <= 0) {
                state = State.PAUSED;
                sendUpdate = true;
                return;
            }
            remainingFuel--;
        }
        printerCooldown = 10;
        sendUpdate = true;
    }

    public boolean wasBlockSkipped() {
        return blockSkipped;
    }
}
