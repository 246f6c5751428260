// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.nav_table;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Navigation table: a target position, this table's own (projected) position and the angle
 * between its facing and the target. The target is set with setTarget; the table's position is
 * its block centre.
 */
public class NavTableBlockEntity extends SmartBlockEntity {
    private Vec3 target;
    private float facingYawDegrees;
    private final Map<Direction, Integer> redstone = new EnumMap<>(Direction.class);

    public NavTableBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setTarget(Vec3 target) {
        this.target = target;
    }

    /** Yaw (degrees, 0 = south, 90 = west) the table reads as straight ahead. */
    public void setFacingYawDegrees(float yaw) {
        this.facingYawDegrees = yaw;
    }

    /** The target, or null when there is none. The flag asks for the projected (world) position; both are the same here. */
    public Vec3 getTargetPosition(boolean projected) {
        return target;
    }

    public Vec3 getProjectedSelfPos() {
        return Vec3.atCenterOf(getBlockPos());
    }

    /** Angle in degrees from the table's facing to the target, in (-180, 180]; 0 with no target. */
    public double getRelativeAngle() {
        if (target == null) {
            return 0;
        }
        Vec3 self = getProjectedSelfPos();
        double dx = target.x - self.x;
        double dz = target.z - self.z;
        double yawToTarget = Math.toDegrees(Math.atan2(-dx, dz));
        double diff = (yawToTarget - facingYawDegrees) % 360;
        if (diff > 180) {
            diff -= 360;
        } else if (diff <= -180) {
            diff += 360;
        }
        return diff;
    }

    /** Distance to the target; -1 with no target. */
    public double distanceToTarget() {
        return target == null ? -1 : getProjectedSelfPos().distanceTo(target);
    }

    public void setRedstoneStrength(Direction side, int strength) {
        redstone.put(side, Math.max(0, Math.min(15, strength)));
    }

    public int getRedstoneStrength(Direction side) {
        return redstone.getOrDefault(side, 0);
    }
}
