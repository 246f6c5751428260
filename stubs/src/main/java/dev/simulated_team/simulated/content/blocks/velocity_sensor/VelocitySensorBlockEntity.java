// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Velocity sensor: reports the velocity measured along its sensing axis. The measurement is
 * handed in with setMeasurement (nothing moves here); the max speed is a scroll setting.
 */
public class VelocitySensorBlockEntity extends SmartBlockEntity {
    /** Set while the super constructor adds the behaviours, so it has no initializer here. */
    protected ScrollValueBehaviour maxSpeed;
    private double adjustedVelocity;
    private final Vector3d currentNormal = new Vector3d(0, 1, 0);

    public VelocitySensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        maxSpeed = new ScrollValueBehaviour(Component.literal("Max speed"), this).between(1, 256);
        maxSpeed.setValueQuietly(16);
        behaviours.add(maxSpeed);
    }

    /** Records a measured velocity along the given axis (normalized here). */
    public void setMeasurement(double velocity, Vector3dc normal) {
        this.adjustedVelocity = velocity;
        if (normal != null && normal.lengthSquared() > 0) {
            this.currentNormal.set(normal).normalize();
        }
    }

    public double getAdjustedVelocity() {
        return adjustedVelocity;
    }

    public Vector3dc getCurrentNormal() {
        return currentNormal;
    }

    public ScrollValueBehaviour getMaxSpeed() {
        return maxSpeed;
    }
}
