/*
 * Provides the block entity for the dynamic joint motor, filling in the hooks that its abstract
 * motor base calls. It adds a device name, a motor direction read from the block state, joint
 * anchor points for this block and its companion, and a local motor axis. Each anchor is a block
 * centre plus an offset supplied by the base class (`selfOffset()` or `companionOffset()`). The
 * axis is the unit vector of the direction that `motorDirection()` returns.
 */
package com.brabefen.synaxis.content.blocks.motor;

import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class DynamicJointMotorBlockEntity extends AbstractDynamicMotorBlockEntity {

    public DynamicJointMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public DynamicJointMotorBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.DYNAMIC_JOINT_MOTOR.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Dynamic Joint Motor";
    }

    @Override
    protected Direction motorDirection() {
        // The direction is not stored here. It is read from the current block state through the
        // block class's static helper, so it follows any change to that state.
        return DynamicJointMotorBlock.motorDirection(getBlockState());
    }

    @Override
    protected Vector3d selfJointAnchorModel() {
        // The self anchor is the centre of the neighbouring block in the assembly direction. For
        // example, at (0,64,0) with EAST this gives (1.5,64.5,0.5) before `selfOffset()` is added.
        Vec3 anchor = getBlockPos().relative(assemblyDirection()).getCenter();
        return new Vector3d(anchor.x, anchor.y, anchor.z).add(selfOffset());
    }

    @Override
    protected Vector3d companionJointAnchorModel(CompanionPhysicsBlockEntity.ConnectionIntent intent) {
        // The companion anchor is the centre of the target position in the connection intent,
        // shifted by `companionOffset()`.
        Vec3 anchor = intent.target().getCenter();
        return new Vector3d(anchor.x, anchor.y, anchor.z).add(companionOffset());
    }

    @Override
    protected Vector3d selfMotorAxisLocal() {
        // Maps each of the six directions to its unit vector. The switch covers every Direction
        // constant, so it needs no default branch.
        return switch (motorDirection()) {
            case DOWN -> new Vector3d(0, -1, 0);
            case UP -> new Vector3d(0, 1, 0);
            case NORTH -> new Vector3d(0, 0, -1);
            case SOUTH -> new Vector3d(0, 0, 1);
            case WEST -> new Vector3d(-1, 0, 0);
            case EAST -> new Vector3d(1, 0, 0);
        };
    }
}
