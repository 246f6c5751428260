/*
 * Provides the block entity for the dynamic revolute motor, filling in the hooks of its abstract
 * motor base. Unlike the joint motor, it does not override `motorDirection()`, so the axis here
 * follows the inherited direction. The anchors are block centres plus the base class's self or
 * companion offsets. The local axis is the unit vector of that direction.
 */
package com.brabefen.synaxis.content.blocks.motor;

import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.registry.SynaxisBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class DynamicRevoluteMotorBlockEntity extends AbstractDynamicMotorBlockEntity {

    public DynamicRevoluteMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public DynamicRevoluteMotorBlockEntity(BlockPos pos, BlockState state) {
        this(SynaxisBlockEntities.DYNAMIC_REVOLUTE_MOTOR.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Dynamic Revolute Motor";
    }

    @Override
    protected Vector3d selfJointAnchorModel() {
        // The anchor is the centre of the block one step along `assemblyDirection()`, shifted by
        // `selfOffset()`. For example, at (2,70,2) with UP this is (2.5,71.5,2.5) before the
        // offset.
        Vec3 anchor = getBlockPos().relative(assemblyDirection()).getCenter();
        return new Vector3d(anchor.x, anchor.y, anchor.z).add(selfOffset());
    }

    @Override
    protected Vector3d companionJointAnchorModel(CompanionPhysicsBlockEntity.ConnectionIntent intent) {
        // The companion side is anchored at the centre of the intent's target position, plus
        // `companionOffset()`.
        Vec3 anchor = intent.target().getCenter();
        return new Vector3d(anchor.x, anchor.y, anchor.z).add(companionOffset());
    }

    @Override
    protected Vector3d selfMotorAxisLocal() {
        // The result is a unit vector along the inherited motor direction. All six Direction
        // constants are covered, so the switch needs no default branch.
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
