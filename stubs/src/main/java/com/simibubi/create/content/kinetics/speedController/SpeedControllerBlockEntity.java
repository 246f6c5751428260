// Stand-in for Create's com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.speedController;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The rotation speed controller: its target speed setting is a scroll value within ± the max rotation speed. */
public class SpeedControllerBlockEntity extends KineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;

    /** Set while the super constructor adds the behaviours, so it has no initializer here. */
    public ScrollValueBehaviour targetSpeed;

    public SpeedControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        int max = AllConfigs.server().kinetics.maxRotationSpeed.get();
        targetSpeed = new ScrollValueBehaviour(Component.literal("Target speed"), this).between(-max, max);
        targetSpeed.setValueQuietly(DEFAULT_SPEED);
        behaviours.add(targetSpeed);
    }
}
