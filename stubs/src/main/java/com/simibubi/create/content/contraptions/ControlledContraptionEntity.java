// Stand-in for Create's com.simibubi.create.content.contraptions.ControlledContraptionEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A contraption turned by a block entity (its controller) about one axis. Each tick, on both sides,
 * it makes sure its controller holds it; on the server, with no controller it disassembles. Its
 * spawn data adds the controller's position, the axis and the angle.
 */
public class ControlledContraptionEntity extends AbstractContraptionEntity {
    protected BlockPos controllerPos;
    protected Direction.Axis rotationAxis = Direction.Axis.Y;
    protected float angle;
    protected float prevAngle;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Sets up an entity of the given type for the controller, placed at the contraption's anchor. */
    public static <T extends ControlledContraptionEntity> T create(T entity, IControlContraption controller, Contraption contraption) {
        entity.controllerPos = controller.getBlockPosition();
        entity.setContraption(contraption);
        BlockPos anchor = contraption.getAnchor();
        if (anchor != null) {
            entity.setPos(anchor.getX(), anchor.getY(), anchor.getZ());
        }
        return entity;
    }

    public void setRotationAxis(Direction.Axis axis) {
        this.rotationAxis = axis;
    }

    public Direction.Axis getRotationAxis() {
        return rotationAxis;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle(float partialTicks) {
        return partialTicks == 1.0f ? angle : prevAngle + (angle - prevAngle) * partialTicks;
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    /** The controller at controllerPos, or null when the block entity there is not one. */
    public IControlContraption getController() {
        if (controllerPos == null || level() == null) {
            return null;
        }
        BlockEntity blockEntity = level().getBlockEntity(controllerPos);
        return blockEntity instanceof IControlContraption controller && controller.isValid() ? controller : null;
    }

    @Override
    protected void writeAdditional(CompoundTag compound) {
        compound.put("Controller", NbtUtils.writeBlockPos(controllerPos));
        compound.putString("Axis", rotationAxis.name());
        compound.putFloat("Angle", angle);
        super.writeAdditional(compound);
    }

    @Override
    protected void readAdditional(CompoundTag compound) {
        controllerPos = NbtUtils.readBlockPos(compound, "Controller").orElseThrow();
        rotationAxis = Direction.Axis.valueOf(compound.getString("Axis"));
        angle = compound.getFloat("Angle");
        super.readAdditional(compound);
    }

    @Override
    public void tick() {
        super.tick();
        prevAngle = angle;
        if (level() == null) {
            return;
        }
        IControlContraption controller = getController();
        if (controller == null) {
            if (!level().isClientSide()) {
                disassemble();
            }
            return;
        }
        if (!controller.isAttachedTo(this)) {
            controller.attach(this);
        }
    }

    @Override
    protected BlockPos getDisassemblyAnchor() {
        return contraption != null && contraption.getAnchor() != null ? contraption.getAnchor() : blockPosition();
    }
}
