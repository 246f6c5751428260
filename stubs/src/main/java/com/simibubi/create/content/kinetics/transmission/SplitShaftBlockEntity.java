// Stand-in for Create's com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.transmission;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A shaft in two halves; each face passes on the speed times its modifier. */
public abstract class SplitShaftBlockEntity extends KineticBlockEntity {

    public SplitShaftBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Factor applied to the speed leaving through the given face. */
    public abstract float getRotationSpeedModifier(Direction face);

    /** Speed seen on that face. */
    public float getSpeedOnFace(Direction face) {
        return getSpeed() * getRotationSpeedModifier(face);
    }
}
