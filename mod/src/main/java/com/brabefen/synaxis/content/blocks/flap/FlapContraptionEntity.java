package com.brabefen.synaxis.content.blocks.flap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.IControlContraption;
import com.brabefen.synaxis.registry.SynaxisEntities;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Bearing-controlled wing contraption with a second rotation. The controlling flap turns it by the
 * angle about angleDirection, then tilts it about tiltDirection; both are set every tick.
 */
public class FlapContraptionEntity extends ControlledContraptionEntity {
    private float tilt;
    private float prevTilt;
    private Direction angleDirection = Direction.UP;
    private Direction tiltDirection = Direction.WEST;

    public FlapContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * The entity is not placed here; the controller moves it to its anchor before spawning it.
     */
    public static FlapContraptionEntity create(Level level, IControlContraption controller, Contraption contraption) {
        FlapContraptionEntity entity = new FlapContraptionEntity(SynaxisEntities.FLAP_CONTRAPTION.get(), level);
        entity.controllerPos = controller.getBlockPosition();
        entity.setContraption(contraption);
        return entity;
    }

    public void setTilt(float tilt) {
        this.tilt = tilt;
    }

    public float getTilt(float partialTicks) {
        return partialTicks == 1.0f ? tilt : prevTilt + (tilt - prevTilt) * partialTicks;
    }

    public void setAngleDirection(Direction angleDirection) {
        this.angleDirection = angleDirection;
    }

    public void setTiltDirection(Direction tiltDirection) {
        this.tiltDirection = tiltDirection;
    }

    @Override
    public void tick() {
        // Like the angle, the tilt of the last tick is kept so frames in between are interpolated.
        prevTilt = tilt;
        super.tick();
    }

    /**
     * Both turns are in degrees about the block centre, the angle first, so the tilt axis turns
     * with the wing.
     */
    @Override
    public void applyLocalTransforms(PoseStack poseStack, float partialTicks) {
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.of(angleDirection.step()).rotationDegrees(getAngle(partialTicks)));
        poseStack.mulPose(Axis.of(tiltDirection.step()).rotationDegrees(getTilt(partialTicks)));
        poseStack.translate(-0.5f, -0.5f, -0.5f);
    }
}
